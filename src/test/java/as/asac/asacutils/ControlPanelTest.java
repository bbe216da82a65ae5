/*
 * Checks that the control panel entry, found by the panel-app class in the page HTML, is shown to
 * the company administrator and not to a plain user. Setup runs once for the class, since neither
 * test changes data.
 */
package as.asac.asacutils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ControlPanelTest {

	@BeforeAll
	public static void start() throws Exception {
		PortalPage.start();
	}

	@Test
	public void entryIsListedForTheCompanyAdministratorOnly() throws Exception {
		assertTrue(PortalPage.get("userId=" + PortalPage.ADMIN + "&groupId=" + PortalPage.ORGANIZATION_SITE).contains("class=\"panel-app\""));
		assertFalse(PortalPage.get("userId=" + PortalPage.USER + "&groupId=" + PortalPage.ORGANIZATION_SITE).contains("class=\"panel-app\""));
	}

}
