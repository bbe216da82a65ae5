/*
 * Covers the preferences, vocabularies, calendar bookings, organizations, roles, mail and users
 * tabs. Each action runs through PortalPage.action, sometimes on a given site or as another user.
 * Results are read from Store rows, from the log lines, or from MailStandIn.MESSAGES for sent
 * mail. Two helpers turn stored rows into values the assertions can compare: a password check and
 * the raw displayStyle preference.
 */
package as.asac.asacutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import as.asac.asacutils.stubs.MailStandIn;
import as.asac.asacutils.stubs.Store;

import com.liferay.asset.category.property.model.AssetCategoryProperty;
import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.mail.kernel.model.MailMessage;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.PortletPreferences;
import com.liferay.portal.kernel.model.ResourcePermission;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.security.pwd.PasswordEncryptorUtil;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class OtherTabsTest {

	@BeforeEach
	public void start() throws Exception {
		PortalPage.start();
		// MESSAGES is static and outlives each test, so it is cleared here so that the mail counts
		// start at zero.
		MailStandIn.MESSAGES.clear();
	}

	@Test
	public void comparePreferencesLogsTheMissingKeysAndTheDifferentValues() throws Exception {
		// Key b exists only in the second set, key a differs, and key c is equal in both.
		PortalPage.action("preferences", "comparePreferences", "preferences1", "<portlet-preferences><preference><name>a</name><value>1</value></preference><preference><name>c</name><value>5</value></preference></portlet-preferences>", "preferences2", "<portlet-preferences><preference><name>a</name><value> 2 </value></preference><preference><name>b</name><value>3</value></preference><preference><name>c</name><value>5</value></preference></portlet-preferences>");
		List<String> log = PortalPage.log();
		// The missing key is reported with its value from the second set. The padded " 2 " is
		// logged as "2", so values are trimmed before they are printed.
		assertEquals("key: b, value: 3", log.get(log.indexOf("KEYS no presentes") + 1));
		assertEquals("key: a, value: 2", log.get(log.indexOf("VALUES diferentes") + 1));
		// The difference for a is the last log line, so the equal key c produces no entry.
		assertEquals(log.size() - 1, log.indexOf("VALUES diferentes") + 1);
	}

	@Test
	public void deleteAssetCategoryPropertyDeletesOnlyWithUpdate() throws Exception {
		// Without update the property stays.
		PortalPage.action("vocabularies", "deleteAssetCategoryProperty", "categoryPropertyId", "50301");
		assertNotNull(Store.get(AssetCategoryProperty.class, 50301));

		// With update only property 50301 goes, and 50302 remains.
		PortalPage.action("vocabularies", "deleteAssetCategoryProperty", "categoryPropertyId", "50301", "update", "true");
		assertNull(Store.get(AssetCategoryProperty.class, 50301));
		assertNotNull(Store.get(AssetCategoryProperty.class, 50302));
	}

	@Test
	public void deleteCalendarDeletesTheCalendarsResourceWithItsBookings() throws Exception {
		// Passing calendar 70102 removes calendar 70101 and every guest-site booking, while
		// booking 70204 survives.
		PortalPage.action("calendarbookings", "deleteCalendar", "calendarId", "70102");
		assertNull(Store.get(Calendar.class, 70101));
		assertTrue(Store.list(CalendarBooking.class, "groupId", PortalPage.GUEST_SITE).isEmpty());
		assertNotNull(Store.get(CalendarBooking.class, 70204));
	}

	@Test
	public void deleteCalendarBookingsDeletesTheBookingsOfTheSitesDefaultCalendar() throws Exception {
		// With no parameters, bookings 70201 and 70202 are deleted and 70203 and 70204 are kept.
		PortalPage.action("calendarbookings", "deleteCalendarBookings");
		assertNull(Store.get(CalendarBooking.class, 70201));
		assertNull(Store.get(CalendarBooking.class, 70202));
		assertNotNull(Store.get(CalendarBooking.class, 70203));
		assertNotNull(Store.get(CalendarBooking.class, 70204));

		// Run on group 20123, the action must still render the tab.
		assertTrue(PortalPage.action(20123, "calendarbookings", "deleteCalendarBookings").contains("class=\"tab tab-calendarbookings\""));
	}

	@Test
	public void deleteOrganizationDeletesForCompanyAdministratorsOnlyWithUpdate() throws Exception {
		// A run without update, and then a run with update by PortalPage.USER, both leave
		// organization 20402 in place.
		PortalPage.action("organizations", "deleteOrganization", "organizationId", "20402");
		PortalPage.actionAs(PortalPage.USER, PortalPage.GUEST_SITE, "organizations", "deleteOrganization", "organizationId", "20402", "update", "true");
		assertNotNull(Store.get(Organization.class, 20402));

		// Deleting 20401 fails and logs a RequiredOrganizationException, so the organization
		// stays.
		PortalPage.action("organizations", "deleteOrganization", "organizationId", "20401", "update", "true");
		assertNotNull(Store.get(Organization.class, 20401));
		assertTrue(PortalPage.log().stream().anyMatch(message -> message.contains("RequiredOrganizationException")));

		// The default caller with update deletes organization 20402, and group 20123 goes with it.
		PortalPage.action("organizations", "deleteOrganization", "organizationId", "20402", "update", "true");
		assertNull(Store.get(Organization.class, 20402));
		assertNull(Store.get(Group.class, 20123));
	}

	@Test
	public void deletePortletPreferencesDeletesThePortletsOnAPageOrOnEveryPage() throws Exception {
		// The contains flag without update deletes nothing.
		PortalPage.action("preferences", "deletePortletPreferences", "plid", "20201", "portletId", "JournalContentPortlet", "contains", "true");
		assertNotNull(Store.get(PortletPreferences.class, 20801));

		// With update but without contains, the short portlet name matches no preference on page
		// 20201 exactly, so 20801 remains.
		PortalPage.action("preferences", "deletePortletPreferences", "plid", "20201", "portletId", "JournalContentPortlet", "update", "true");
		assertNotNull(Store.get(PortletPreferences.class, 20801));

		// With contains and no plid, every matching row (20801, 20803) goes, and 20802 and 20804
		// are kept.
		PortalPage.action("preferences", "deletePortletPreferences", "portletId", "JournalContentPortlet", "contains", "true", "update", "true");
		assertNull(Store.get(PortletPreferences.class, 20801));
		assertNull(Store.get(PortletPreferences.class, 20803));
		assertNotNull(Store.get(PortletPreferences.class, 20804));
		assertNotNull(Store.get(PortletPreferences.class, 20802));
	}

	@Test
	public void printRolesLogsTheRolesUsersAndTheOrganizationsRoles() throws Exception {
		// On ORGANIZATION_SITE each role heading is followed by its users. Role User is not
		// printed, a user's organization roles follow "roles:", and the users of an organization
		// role are indented with a tab.
		PortalPage.action(PortalPage.ORGANIZATION_SITE, "roles", "printRoles");
		List<String> log = PortalPage.log();
		assertEquals("user {screeName:admin, email: admin@asac.as, active: true}", log.get(log.indexOf("role {name: Portal Content Reviewer}") + 1));
		assertFalse(log.contains("role {name: User}"));
		assertTrue(log.contains("user {screeName:ana, email: ana@asac.as, active: true, roles: Organization Administrator}"));
		assertEquals("\tuser {screeName:luis, email: luis@asac.as, active: true}", log.get(log.indexOf("role {name: Organization User}") + 1));

		// On the default site the tab still renders and the portal role is listed.
		assertTrue(PortalPage.action("roles", "printRoles").contains("class=\"tab tab-roles\""));
		assertTrue(PortalPage.log().contains("role {name: Portal Content Reviewer}"));
	}

	@Test
	public void sendMailSendsToTheTestAddressOrToTheSitesUsersWithTheTemporaryPassword() throws Exception {
		// With a test address one message is sent, [$TO_NAME$] is replaced in the body, and the
		// sender is formatted as name plus address in angle brackets.
		PortalPage.action("mail", "sendMail", "fromAddress", "admin@asac.as", "fromName", "Admin", "subject", "Prueba", "text", "Hola [$TO_NAME$]", "test", "ana@asac.as");
		assertEquals(1, MailStandIn.MESSAGES.size());
		assertEquals("Hola ana", MailStandIn.MESSAGES.get(0).getBody());
		assertEquals("Admin <admin@asac.as>", MailStandIn.MESSAGES.get(0).getFrom().toString());

		MailStandIn.MESSAGES.clear();
		// A temporary password on ORGANIZATION_SITE sends two messages.
		PortalPage.action(PortalPage.ORGANIZATION_SITE, "mail", "sendMail", "fromAddress", "admin@asac.as", "fromName", "Admin", "subject", "Clave", "text", "Cambie su clave", "tempPassword", "temporal");
		assertEquals(2, MailStandIn.MESSAGES.size());

		MailStandIn.MESSAGES.clear();
		// Without a test address on the default site two messages go out, and the first one has a
		// single recipient.
		PortalPage.action("mail", "sendMail", "fromAddress", "admin@asac.as", "fromName", "Admin", "subject", "Aviso", "text", "Aviso");
		assertEquals(2, MailStandIn.MESSAGES.size());
		assertEquals("[admin <admin@asac.as>]", java.util.Arrays.toString(MailStandIn.MESSAGES.get(0).getTo()));
	}

	@Test
	public void updatePasswordUpdatesOneUserOrTheOrganizationsUsersOnlyWithUpdate() throws Exception {
		// Without update user 20131 keeps "temporal".
		PortalPage.action("users", "updatePassword", "emailAddress", "ana@asac.as", "password", "nueva");
		assertTrue(_hasPassword(20131, "temporal"));

		// With an email address only user 20131 changes, and 20132 does not.
		PortalPage.action("users", "updatePassword", "emailAddress", "ana@asac.as", "password", "nueva", "update", "true");
		assertTrue(_hasPassword(20131, "nueva"));
		assertTrue(_hasPassword(20132, "temporal"));

		// With no email on ORGANIZATION_SITE, user 20132 gets the new password and 20130 keeps
		// "test".
		PortalPage.action(PortalPage.ORGANIZATION_SITE, "users", "updatePassword", "password", "otra", "update", "true");
		assertTrue(_hasPassword(20132, "otra"));
		assertTrue(_hasPassword(20130, "test"));

		// The same call on the default site renders the users tab and still leaves 20130
		// unchanged.
		assertTrue(PortalPage.action("users", "updatePassword", "password", "otra", "update", "true").contains("class=\"tab tab-users\""));
		assertTrue(_hasPassword(20130, "test"));
	}

	@Test
	public void updatePortletPreferencesReplacesTheMatchingValuesOfTheSitesPortlets() throws Exception {
		// Without update the value stays full-content.
		PortalPage.action("preferences", "updatePortletPreferences", "portletId", "JournalContentPortlet", "portletPreferencesNames", "displayStyle", "portletPreferencesValues", "full-content", "portletPreferencesReplaces", "abstracts");
		assertEquals("[full-content]", _preference(20801));

		// With update displayStyle is replaced on 20801, 20803 and 20805, and 20804 keeps
		// full-content.
		PortalPage.action("preferences", "updatePortletPreferences", "portletId", "JournalContentPortlet", "portletPreferencesNames", "displayStyle", "portletPreferencesValues", "full-content", "portletPreferencesReplaces", "abstracts", "update", "true");
		assertEquals("[abstracts]", _preference(20801));
		assertEquals("[abstracts]", _preference(20803));
		assertEquals("[abstracts]", _preference(20805));
		assertEquals("[full-content]", _preference(20804));

		// An empty replacement leaves an empty value list, printed as "[]".
		PortalPage.action("preferences", "updatePortletPreferences", "portletId", "JournalContentPortlet", "portletPreferencesNames", "displayStyle", "portletPreferencesValues", "abstracts", "portletPreferencesReplaces", "", "update", "true");
		assertEquals("[]", _preference(20801));
	}

	@Test
	public void vocabularyMoveMovesTheVocabularyWithItsCategories() throws Exception {
		// Moving vocabulary 50001 to scope 20103 puts it in GLOBAL_SITE, and its category 50104
		// follows.
		PortalPage.action("vocabularies", "vocabularyMove", "vocabularyId", "50001", "scopeId", "20103");
		assertEquals(PortalPage.GLOBAL_SITE, Store.get(AssetVocabulary.class, 50001).getGroupId());
		assertEquals(PortalPage.GLOBAL_SITE, Store.get(AssetCategory.class, 50104).getGroupId());

		// Without scopeId, vocabulary 50003 ends up in ORGANIZATION_SITE.
		PortalPage.action("vocabularies", "vocabularyMove", "vocabularyId", "50003");
		assertEquals(PortalPage.ORGANIZATION_SITE, Store.get(AssetVocabulary.class, 50003).getGroupId());
	}

	@Test
	public void vocabularyPermissionsGuestLetsGuestsViewTheSitesVocabulariesAndTheirCategories() throws Exception {
		// Enabling creates four rows for role 20113, and category 50104 gains VIEW.
		PortalPage.action("vocabularies", "vocabularyPermissionsGuest", "enabled", "true");
		List<ResourcePermission> resourcePermissions = Store.list(ResourcePermission.class, "roleId", 20113L);
		assertEquals(4, resourcePermissions.size());
		assertTrue(Store.first(ResourcePermission.class, "name", AssetCategory.class.getName(), "primKey", "50104").hasActionId("VIEW"));

		// Running without enabled for vocabulary 50001 removes VIEW from it and its category.
		// Vocabulary 50002 never had a row in the first place.
		PortalPage.action("vocabularies", "vocabularyPermissionsGuest", "vocabularyId", "50001");
		assertFalse(Store.first(ResourcePermission.class, "name", AssetCategory.class.getName(), "primKey", "50104").hasActionId("VIEW"));
		assertFalse(Store.first(ResourcePermission.class, "name", AssetVocabulary.class.getName(), "primKey", "50001").hasActionId("VIEW"));
		assertNull(Store.first(ResourcePermission.class, "name", AssetVocabulary.class.getName(), "primKey", "50002"));
	}

	/**
	 * Passing the stored hash as the second argument lets encrypt reuse its algorithm and salt, so
	 * the two values are equal only when the plain password matches.
	 */
	private static boolean _hasPassword(long userId, String password) throws Exception {
		User user = Store.get(User.class, userId);
		return user.getPassword().equals(PasswordEncryptorUtil.encrypt(password, user.getPassword()));
	}

	private static String _preference(long portletPreferencesId) {
		// Reads the raw preferences map of the stored row and stringifies the displayStyle entry,
		// which prints as bracketed values, "[]" when empty and "null" when the key is absent.
		return String.valueOf(((Map<?, ?>)as.asac.asacutils.stubs.Model.get(Store.get(PortletPreferences.class, portletPreferencesId), "preferences")).get("displayStyle"));
	}

}
