/*
 * Runs the pages and portlets tab actions and the CSV, theme and parent-page resources through
 * PortalPage. Results are checked on Layout, LayoutSet, SiteNavigationMenuItem and
 * ResourcePermission rows in Store, or on the rendered output. Plids from 20201 and up are the
 * pages of GUEST_SITE that the tests expect. JOURNAL_CONTENT is the full portlet id used where the
 * search and the page edit need the exact id.
 */
package as.asac.asacutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import as.asac.asacutils.stubs.Store;

import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.model.ResourcePermission;
import com.liferay.site.navigation.model.SiteNavigationMenuItem;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class PagesTabTest {

	private static final String JOURNAL_CONTENT = "com_liferay_journal_content_web_portlet_JournalContentPortlet";

	@BeforeEach
	public void start() throws Exception {
		PortalPage.start();
	}

	@Test
	public void addPageToSitesAddsThePageFromItsTemplateToTheSubOrganizations() throws Exception {
		// Run on ORGANIZATION_SITE, the page is created in group 20123. Its friendly URL
		// "/nueva-pagina" is derived from the name with the accent and space normalized. It also
		// gets the template's portlets, a menu item in menu 20603 pointing at its uuid and a VIEW
		// permission, while the organization site itself gets no page.
		PortalPage.action(PortalPage.ORGANIZATION_SITE, "pages", "addPageToSites", "layoutCreateType", "portlet", "name", "Nueva página", "layoutPrototypeUuid", "proto-uuid", "linkEnabled", "true", "siteNavigationMenusNames", "Principal");
		Layout layout = Store.first(Layout.class, "groupId", 20123L, "friendlyURL", "/nueva-pagina");
		assertEquals("portlet", layout.getType());
		assertEquals("proto-uuid", layout.getLayoutPrototypeUuid());
		assertTrue(layout.getTypeSettings().contains("AssetPublisherPortlet"));
		assertTrue(Store.first(SiteNavigationMenuItem.class, "siteNavigationMenuId", 20603L).getTypeSettings().contains("layoutUuid=" + layout.getUuid()));
		assertTrue(Store.first(ResourcePermission.class, "primKey", String.valueOf(layout.getPlid())).hasActionId("VIEW"));
		assertNull(Store.first(Layout.class, "groupId", PortalPage.ORGANIZATION_SITE, "friendlyURL", "/nueva-pagina"));

		// A second page with a layout template exists exactly once in 20123, and no permission row
		// with primKey 20231 is written.
		PortalPage.action(PortalPage.ORGANIZATION_SITE, "pages", "addPageToSites", "layoutCreateType", "portlet", "name", "Equipo", "layoutTemplate", "1_column");
		assertEquals(1, Store.list(Layout.class, "groupId", 20123L, "friendlyURL", "/equipo").size());
		assertNull(Store.first(ResourcePermission.class, "primKey", "20231"));
	}

	@Test
	public void deleteLayoutsDeletesThePrivateOrThePublicPages() throws Exception {
		// Deleting the private pages removes 20205 and leaves five guest pages.
		PortalPage.action("pages", "deleteLayouts", "layoutSet", "private-pages");
		assertNull(Store.get(Layout.class, 20205));
		assertEquals(5, Store.list(Layout.class, "groupId", PortalPage.GUEST_SITE).size());

		// Deleting the public pages empties the guest site.
		PortalPage.action("pages", "deleteLayouts", "layoutSet", "public-pages");
		assertTrue(Store.list(Layout.class, "groupId", PortalPage.GUEST_SITE).isEmpty());
	}

	@Test
	public void exportsAreCsvsOfThePublicAndThePrivatePages() throws Exception {
		// The six lines are split on newline, and rows[3] and rows[4] are the fourth and fifth
		// lines, with fields separated by semicolons. Economía comes before Deportes, and the
		// private export marks its row true in the private column.
		String[] rows = PortalPage.resource("exportPublicLayouts").split("\n");
		assertEquals(6, rows.length);
		assertEquals("5;2;Econom\u00eda;Econom\u00eda;;/economia;portlet;1_column;true;false;;;;", rows[3]);
		assertEquals("3;2;Deportes;Deportes;;/deportes;portlet;1_column;true;false;;;;", rows[4]);
		assertTrue(PortalPage.resource("exportPrivateLayouts").contains("\n1;;Intranet;Intranet;;/intranet;portlet;1_column;true;true;;;;\n"));
	}

	@Test
	public void layoutCustomPermissionsSetsThePagesAndTheirArticlesOnlyWithUpdate() throws Exception {
		// Without update no permission row is written.
		PortalPage.action("pages", "layoutCustomPermissions", "plid", "20202", "roleId", "20113", "actionIds", "VIEW", "enabled", "true", "permissionArticlesFromAssetPublisher", "true");
		assertTrue(Store.list(ResourcePermission.class, "roleId", 20113L).isEmpty());

		// With update four Layout rows appear for role 20113, and article 40503, found through the
		// page's asset publisher, also gains UPDATE.
		PortalPage.action("pages", "layoutCustomPermissions", "plid", "20202", "roleId", "20113", "actionIds", "VIEW", "enabled", "true", "permissionArticlesFromAssetPublisher", "true", "update", "true");
		assertEquals(4, Store.list(ResourcePermission.class, "roleId", 20113L, "name", Layout.class.getName()).size());
		assertTrue(Store.first(ResourcePermission.class, "roleId", 20113L, "primKey", "40503").hasActionId("UPDATE"));

		// Through the journal content portlet on 20201, article 40502 gains UPDATE.
		PortalPage.action("pages", "layoutCustomPermissions", "plid", "20201", "roleId", "20113", "actionIds", "VIEW", "enabled", "true", "permissionArticlesFromJournalContent", "true", "update", "true");
		assertTrue(Store.first(ResourcePermission.class, "roleId", 20113L, "primKey", "40502").hasActionId("UPDATE"));
	}

	@Test
	public void layoutHiddenHidesAPageWithItsChildrenOrEveryPublicPage() throws Exception {
		// Hiding 20202 also hides its child 20203, but not 20201.
		PortalPage.action("pages", "layoutHidden", "plid", "20202");
		assertTrue(Store.get(Layout.class, 20202).isHidden() && Store.get(Layout.class, 20203).isHidden());
		assertFalse(Store.get(Layout.class, 20201).isHidden());

		// Type all with visible true shows every guest page again.
		PortalPage.action("pages", "layoutHidden", "type", "all", "visible", "true");
		assertTrue(Store.list(Layout.class, "groupId", PortalPage.GUEST_SITE).stream().noneMatch(Layout::isHidden));
	}

	@Test
	public void layoutMenuSiteTemplatesCopiesTheTemplatesPageItemsIntoTheSitesMenu() throws Exception {
		// Three items are copied from template group 20320. Item 1 points at the guest site, is
		// top level, and is the parent of item 2, so parent ids are remapped to the new item ids.
		PortalPage.action("pages", "layoutMenuSiteTemplates", "siteTemplateGroupId", "20320");
		List<SiteNavigationMenuItem> items = Store.list(SiteNavigationMenuItem.class, "siteNavigationMenuId", 20601L);
		assertEquals(3, items.size());
		assertTrue(items.get(1).getTypeSettings().contains("groupId=" + PortalPage.GUEST_SITE) && items.get(1).getTypeSettings().contains("title=Contacto"));
		assertEquals(0, items.get(1).getParentSiteNavigationMenuItemId());
		assertEquals(items.get(1).getSiteNavigationMenuItemId(), items.get(2).getParentSiteNavigationMenuItemId());

		// A second run leaves three items, so nothing is duplicated.
		PortalPage.action("pages", "layoutMenuSiteTemplates", "siteTemplateGroupId", "20320");
		assertEquals(3, Store.list(SiteNavigationMenuItem.class, "siteNavigationMenuId", 20601L).size());
	}

	@Test
	public void layoutPermissionGuestLetsGuestsViewThePublicOrThePrivatePages() throws Exception {
		// One VIEW row is written, on page 20205.
		PortalPage.action("pages", "layoutPermissionGuest", "layoutSet", "true");
		List<ResourcePermission> resourcePermissions = Store.list(ResourcePermission.class, "roleId", 20113L);
		assertEquals(1, resourcePermissions.size());
		assertEquals("20205", resourcePermissions.get(0).getPrimKey());
	}

	@Test
	public void layoutTemplatesSetsThemeAndTemplateBelowAParentOnlyWithUpdate() throws Exception {
		// Without update page 20203 keeps the classic theme.
		PortalPage.action("pages", "layoutTemplates", "parentLayoutId", "2", "themeId", "otro_theme", "layoutTemplateId", "2_columns_ii");
		assertEquals("classic_WAR_classictheme", Store.get(Layout.class, 20203).getThemeId());

		// parentLayoutId is a layout id, not a plid. Its children 20203 and 20204 change, while
		// 20202 itself keeps its theme.
		PortalPage.action("pages", "layoutTemplates", "parentLayoutId", "2", "themeId", "otro_theme", "layoutTemplateId", "2_columns_ii", "update", "true");
		assertEquals("otro_theme", Store.get(Layout.class, 20203).getThemeId());
		assertEquals("2_columns_ii", Store.get(Layout.class, 20204).getTypeSettingsProperty("layout-template-id"));
		assertEquals("classic_WAR_classictheme", Store.get(Layout.class, 20202).getThemeId());

		// The resources return the theme's templates as JSON and page 20203's parent as its
		// friendly URL.
		assertEquals("{\"templates\":[{\"name\":\"1 columna\",\"id\":\"1_column\"},{\"name\":\"2 columnas\",\"id\":\"2_columns_ii\"}]}", PortalPage.resource("getLayoutsByTheme", "themeId", "classic_WAR_classictheme"));
		assertEquals("/noticias", PortalPage.resource("getParentLayoutName", "plid", "20203"));
	}

	@Test
	public void portletsSearchListsThePagesOfThePortletWhichDeletePortletLayoutRemovesItFrom() throws Exception {
		// The search lists pages 20201 and 20205 but not 20202.
		String page = PortalPage.action("portlets", "portletsSearch", "portletId", JOURNAL_CONTENT);
		assertTrue(page.contains("<td>20201</td>") && page.contains("<td>20205</td>"));
		assertFalse(page.contains("<td>20202</td>"));

		// Removing the portlet needs no update and leaves only AsacUtils in column-1.
		PortalPage.action("pages", "deletePortletLayout", "plid", "20201", "portletId", JOURNAL_CONTENT);
		assertEquals("AsacUtils", Store.get(Layout.class, 20201).getTypeSettingsProperty("column-1"));
	}

	@Test
	public void removeSiteTemplateReferenceUnlinksThePagesFromTheirTemplates() throws Exception {
		// The public layout set and page 20201 end up with empty prototype uuids.
		PortalPage.action("pages", "removeSiteTemplateReference");
		assertEquals("", Store.first(LayoutSet.class, "privateLayout", false).getLayoutSetPrototypeUuid());
		assertEquals("", Store.get(Layout.class, 20201).getLayoutPrototypeUuid());
	}

	@Test
	public void updateLayoutSettingChangesOrDeletesATypeSetting() throws Exception {
		// Without update the setting stays 2_columns_ii.
		PortalPage.action("pages", "updateLayoutSetting", "plid", "20201", "settingKey", "layout-template-id", "settingValue", "1_column");
		assertEquals("2_columns_ii", Store.get(Layout.class, 20201).getTypeSettingsProperty("layout-template-id"));

		PortalPage.action("pages", "updateLayoutSetting", "plid", "20201", "settingKey", "layout-template-id", "settingValue", "1_column", "update", "true");
		assertEquals("1_column", Store.get(Layout.class, 20201).getTypeSettingsProperty("layout-template-id"));

		// Delete removes the key, so the getter returns null.
		PortalPage.action("pages", "updateLayoutSetting", "plid", "20201", "settingKey", "layout-template-id", "delete", "true", "update", "true");
		assertNull(Store.get(Layout.class, 20201).getTypeSettingsProperty("layout-template-id"));
	}

	@Test
	public void updateLayoutsStyleStylesThePageAndItsChildren() throws Exception {
		// Without children only 20202 gets the style.
		PortalPage.action("pages", "updateLayoutsStyle", "plid", "20202", "layoutStyle", "dark", "update", "true");
		assertEquals("dark", Store.get(Layout.class, 20202).getTypeSettingsProperty("layoutStyle"));
		assertNull(Store.get(Layout.class, 20203).getTypeSettingsProperty("layoutStyle"));

		// With children set, the style also reaches 20204.
		PortalPage.action("pages", "updateLayoutsStyle", "plid", "20202", "layoutStyle", "light", "children", "true", "update", "true");
		assertEquals("light", Store.get(Layout.class, 20204).getTypeSettingsProperty("layoutStyle"));
	}

	@Test
	public void thePagesTabShowsThePageTreeWithTheBranchRoles() throws Exception {
		// Each row shows the page name with its plid and the branch role. Child pages are prefixed
		// with "-", and Cultura (20204) is not listed.
		String page = PortalPage.tab("pages");
		assertTrue(page.contains("<tr><td> Noticias (20202)</td><td>Editor de sucursal</td></tr><tr><td>- Econom\u00eda (20206)</td><td></td></tr><tr><td>- Deportes (20203)</td><td></td></tr>"));
		assertFalse(page.contains("Cultura (20204)"));
	}

}
