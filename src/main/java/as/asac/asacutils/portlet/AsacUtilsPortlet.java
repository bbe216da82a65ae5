/*
 * Routes the portlet's named action requests and its resource requests to static helper classes in
 * the utils package, passing each one the original request and response. Every action handler
 * calls exactly one helper and then sets the "tabs" render parameter, so the render that follows
 * opens the tab for the area the action touched. If the helper throws, the parameter is never set
 * and the exception leaves the handler unchanged. Resource requests go through a single switch on
 * the resource ID and set no tab. The class holds no per-request state; its only field is a
 * logger.
 */
package as.asac.asacutils.portlet;

import as.asac.asacutils.utils.CalendarBookingUtils;
import as.asac.asacutils.utils.DDMStructureUtils;
import as.asac.asacutils.utils.DDMTemplateUtils;
import as.asac.asacutils.utils.DataBaseUtils;
import as.asac.asacutils.utils.DocumentsUtils;
import as.asac.asacutils.utils.IndexerUtils;
import as.asac.asacutils.utils.JournalUtils;
import as.asac.asacutils.utils.LayoutUtils;
import as.asac.asacutils.utils.MailUtils;
import as.asac.asacutils.utils.OrganizationUtils;
import as.asac.asacutils.utils.PortletUtils;
import as.asac.asacutils.utils.PreferencesUtil;
import as.asac.asacutils.utils.RoleUtils;
import as.asac.asacutils.utils.UserUtils;
import as.asac.asacutils.utils.VocabulariesUtils;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;

import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.ProcessAction;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

/**
 * Publishes the class as an OSGi Portlet service named AsacUtils, activated as soon as its
 * dependencies are met because immediate is true. The hidden display category keeps it out of the
 * normal application picker, and view-template sends the render phase to /view.jsp. An
 * expiration-cache of 0 means rendered output is never reused, so each render after an action
 * reflects the new state. Group-owned preferences that are not unique per layout mean one
 * preference set is shared by every page of a site where the portlet is placed.
 */
@Component(
	immediate = true,
	property = {
		"com.liferay.portlet.add-default-resource=true",
		"com.liferay.portlet.display-category=category.hidden",
		"com.liferay.portlet.layout-cacheable=true",
		"com.liferay.portlet.preferences-owned-by-group=true",
		"com.liferay.portlet.preferences-unique-per-layout=false",
		"com.liferay.portlet.private-request-attributes=false",
		"com.liferay.portlet.private-session-attributes=false",
		"com.liferay.portlet.render-weight=50",
		"com.liferay.portlet.use-default-template=true",
		"com.liferay.portlet.header-portlet-css=/css/main.css",
		"javax.portlet.display-name=Herramientas",
		"javax.portlet.expiration-cache=0",
		"javax.portlet.init-param.template-path=/",
		"javax.portlet.init-param.view-template=/view.jsp",
		"javax.portlet.name=AsacUtils",
		"javax.portlet.resource-bundle=content.Language",
		"javax.portlet.security-role-ref=power-user,user",
		"javax.portlet.supports.mime-type=text/html"
	},
	service = Portlet.class
)
public class AsacUtilsPortlet extends MVCPortlet {

	// Instance logger; in this class only serveResource writes to it, once per resource request,
	// before dispatching.
	private Log log = LogFactoryUtil.getLog(AsacUtilsPortlet.class);

	// MVCPortlet calls a @ProcessAction method when the request's action name equals the
	// annotation's name exactly, so the string here, not the Java method name, is what a form's
	// action URL must use.
	@ProcessAction(name="deleteAssetCategoryProperty")
	public void deleteAssetCategoryProperty(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		VocabulariesUtils.deleteAssetCategoryProperty(actionRequest, actionResponse);
		// Set only after the helper returns normally; the same pattern holds for every handler
		// below, so a thrown exception skips tab selection entirely.
		actionResponse.setRenderParameter("tabs", "vocabularies");
	}

	// The plural and singular delete actions use different helper methods but both return the user
	// to the "templates" tab.
	@ProcessAction(name="deleteTemplates")
	public void deleteTemplates(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		DDMTemplateUtils.deleteTemplates(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "templates");
	}

	@ProcessAction(name="deleteTemplate")
	public void deleteTemplate(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		DDMTemplateUtils.deleteTemplate(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "templates");
	}

	// The only action that leads to the "organizations" tab.
	@ProcessAction(name="deleteOrganization")
	public void deleteOrganization(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		OrganizationUtils.deleteOrganization(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "organizations");
	}

	// The only action that selects the "users" tab.
	@ProcessAction(name="updatePassword")
	public void updatePassword(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		UserUtils.updatePassword(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "users");
	}

	// Sole route to the "roles" tab; the work happens entirely in the helper, and this method adds
	// only the tab choice.
	@ProcessAction(name="printRoles")
	public void printRoles(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		RoleUtils.printRoles(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "roles");
	}

	// First of three preference actions (with update at 228 and compare at 270) that all land on
	// the "preferences" tab.
	@ProcessAction(name="deletePortletPreferences")
	public void deletePortletPreferences(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		PreferencesUtil.deletePortletPreferences(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "preferences");
	}

	// Declared static, like several handlers further down, and reads no instance state, so it
	// would behave the same as an instance method; its throws clause omits IOException, unlike
	// most neighbouring handlers.
	@ProcessAction(name="updateLayoutSetting")
	public static void updateLayoutSetting(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException,SystemException {
		LayoutUtils.updateLayoutSetting(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "pages");
	}

	// Journal actions of this kind all return to the "articles" tab, whatever helper they call.
	@ProcessAction(name="cleanScriptsFromJournalArticles")
	public static void cleanScriptsFromJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException,SystemException {
		JournalUtils.cleanScriptsFromJournalArticles(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "articles");
	}

	// Shares the "pages" tab with every LayoutUtils action in this class.
	@ProcessAction(name="updateLayoutsStyle")
	public static void updateLayoutsStyle(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException,SystemException {
		LayoutUtils.updateLayoutsStyle(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "pages");
	}

	// The document actions that follow (index deletes, reindex, preview and permissions) all
	// select the "documents" tab.
	@ProcessAction(name="listDocuments")
	public void listDocuments(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		DocumentsUtils.listDocuments(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "documents");
	}

	@ProcessAction(name="layoutCustomPermissions")
	public void layoutCustomPermissions(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException,PortalException, SystemException {
		LayoutUtils.layoutCustomPermissions(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "pages");
	}

	// Deletes by file entry, while the next action works by folder; both end on the "documents"
	// tab.
	@ProcessAction(name="deleteIndexByFileEntryId")
	public void deleteIndexByFileEntryId(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {
		DocumentsUtils.deleteIndexByFileEntryId(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "documents");
	}

	@ProcessAction(name="deleteIndexByFolderId")
	public void deleteIndexByFolderId(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {
		DocumentsUtils.deleteIndexByFolderId(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "documents");
	}

	// Routes to JournalUtils and selects "articles"; its throws clause lists only the portal
	// exceptions.
	@ProcessAction(name="normalizeJournalURL")
	public void normalizeJournalURL(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {
		JournalUtils.normalizeJournalURL(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "articles");
	}

	// The singular structure move here and the plural one at 408 call different DDMStructureUtils
	// methods but share the "structures" tab.
	@ProcessAction(name="ddmStructureMove")
	public void ddmStructureMove(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		DDMStructureUtils.ddmStructureMove(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "structures");
	}

	// Second of three vocabulary actions, with 66 and 396, that end on "vocabularies".
	@ProcessAction(name="vocabularyPermissionsGuest")
	public void vocabularyPermissionsGuest(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		VocabulariesUtils.vocabularyPermissionsGuest(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "vocabularies");
	}

	@ProcessAction(name="updateArticlesDisplayPage")
	public void updateArticlesDisplayPage(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		JournalUtils.updateArticlesDisplayPage(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "articles");
	}

	// The action name is spelled "chechkArticlesCategories" in both the annotation and the helper
	// call, so any form posting to it must use that spelling exactly.
	@ProcessAction(name="chechkArticlesCategories")
	public void chechkArticlesCategories(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		JournalUtils.chechkArticlesCategories(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "articles");
	}

	@ProcessAction(name="cleanStylesFromJournalArticles")
	public void cleanStylesFromJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		JournalUtils.cleanStylesFromJournalArticles(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "articles");
	}

	@ProcessAction(name="expirationJournalArticles")
	public void expirationJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		JournalUtils.expirationJournalArticles(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "articles");
	}

	// Like the other layout handlers from here to 216, it delegates to LayoutUtils and then
	// selects "pages".
	@ProcessAction(name="addPageToSites")
	public void addPageToSites(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		LayoutUtils.addPageToSites(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "pages");
	}

	@ProcessAction(name="removeSiteTemplateReference")
	public void removeSiteTemplateReference(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		LayoutUtils.removeSiteTemplateReference(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "pages");
	}

	@ProcessAction(name="layoutMenuSiteTemplates")
	public void layoutMenuSiteTemplates(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		LayoutUtils.layoutMenuSiteTemplates(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "pages");
	}

	@ProcessAction(name="layoutPermissionGuest")
	public void layoutPermissionGuest(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		LayoutUtils.layoutPermissionGuest(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "pages");
	}

	@ProcessAction(name="deleteLayouts")
	public void deleteLayouts(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		LayoutUtils.deleteLayouts(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "pages");
	}

	// Selects "articles" like the other JournalUtils handlers, regardless of which article
	// operation ran.
	@ProcessAction(name="permissionsJournalArticles")
	public void permissionsJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		JournalUtils.permissionsJournalArticles(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "articles");
	}

	@ProcessAction(name="updatePortletPreferences")
	public void updatePortletPreferences(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		PreferencesUtil.updatePortletPreferences(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "preferences");
	}

	// Static handler; the helper receives the full request, so any parameters it reads come
	// straight from the submitting form.
	@ProcessAction(name="duplicateJournalArticles")
	public static void duplicateJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException,SystemException {
		JournalUtils.duplicateJournalArticles(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "articles");
	}

	@ProcessAction(name="updateArticlesDefaultTemplate")
	public static void updateArticlesDefaultTemplate(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException,SystemException {
		JournalUtils.updateArticlesDefaultTemplate(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "articles");
	}

	// Index-wide reindex and broken-index cleanup, the next two actions, are the only ones that
	// select the "indexer" tab; the per-type reindex actions go to "articles" or "documents"
	// instead.
	@ProcessAction(name="reindex")
	public static void reindex(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException,SystemException {
		IndexerUtils.reindex(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "indexer");
	}

	@ProcessAction(name="deleteBrokenIndex")
	public static void deleteBrokenIndex(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException,SystemException {
		IndexerUtils.deleteBrokenIndex(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "indexer");
	}

	// Structure deletion shares the "structures" tab with the two move actions.
	@ProcessAction(name="ddmStructureDelete")
	public static void ddmStructureDelete(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException,SystemException {
		DDMStructureUtils.ddmStructureDelete(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "structures");
	}

	// Single-article deletion; the plural form at 300 uses a separate helper method.
	@ProcessAction(name="deleteJournalArticle")
	public static void deleteJournalArticle(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException,SystemException {
		JournalUtils.deleteJournalArticle(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "articles");
	}

	@ProcessAction(name="comparePreferences")
	public static void comparePreferences(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException,SystemException {
		PreferencesUtil.comparePreferences(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "preferences");
	}

	// Sole route to the "mail" tab.
	@ProcessAction(name="sendMail")
	public static void sendMail(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException,SystemException {
		MailUtils.sendMail(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "mail");
	}

	// One of two calendar actions, with 324, that select "calendarbookings".
	@ProcessAction(name="deleteCalendar")
	public static void deleteCalendar(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException,SystemException {
		CalendarBookingUtils.deleteCalendar(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "calendarbookings");
	}

	// The ADT variant and the plain template move below call separate DDMTemplateUtils methods but
	// both select "templates".
	@ProcessAction(name="ddmTemplatesADTMove")
	public static void ddmTemplatesADTMove(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException,SystemException {
		DDMTemplateUtils.ddmTemplatesADTMove(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "templates");
	}

	@ProcessAction(name="ddmTemplatesMove")
	public static void ddmTemplatesMove(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException,SystemException {
		DDMTemplateUtils.ddmTemplatesMove(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "templates");
	}

	@ProcessAction(name="deleteJournalArticles")
	public static void deleteJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException,SystemException {
		JournalUtils.deleteJournalArticles(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "articles");
	}

	// Article reindexing returns to "articles", not to the "indexer" tab used by the generic
	// reindex at 246.
	@ProcessAction(name="reindexJournalArticles")
	public static void reindexJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException,SystemException {
		JournalUtils.reindexJournalArticles(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "articles");
	}

	@ProcessAction(name="searchJournalArticles")
	public static void searchJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException,SystemException {
		JournalUtils.searchJournalArticles(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "articles");
	}

	// The only handler whose throws clause names PortalException alone, so anything else the
	// helper declares must be unchecked for this to compile.
	@ProcessAction(name="changeDDMStructure")
	public void changeDDMStructure(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException {
		JournalUtils.changeDDMStructure(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "articles");
	}

	// Same "calendarbookings" tab as the single-calendar delete at 282.
	@ProcessAction(name="deleteCalendarBookings")
	public void deleteCalendarBookings(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		CalendarBookingUtils.deleteCalendarBookings(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "calendarbookings");
	}

	@ProcessAction(name="createDefaultContents")
	public void createDefaultContents(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		JournalUtils.createDefaultContents(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "articles");
	}

	// Sole route to the "portlets" tab.
	@ProcessAction(name="portletsSearch")
	public void portletsSearch(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		PortletUtils.portletsSearch(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "portlets");
	}

	@ProcessAction(name="ddmTemplatesSearchTemplates")
	public void ddmTemplatesSearchTemplates(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		DDMTemplateUtils.ddmTemplatesSearchTemplates(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "templates");
	}

	// The action name differs from the helper it calls, updateTemplates, so searching for the
	// action name alone will not find the helper.
	@ProcessAction(name="ddmTemplatesUpdateTemplatesView")
	public void ddmTemplatesUpdateTemplatesView(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		DDMTemplateUtils.updateTemplates(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "templates");
	}

	// "update" and "query" are the only actions that select the "database" tab; both hand the
	// whole request to DataBaseUtils.
	@ProcessAction(name="update")
	public void update(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		DataBaseUtils.update(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "database");
	}

	@ProcessAction(name="query")
	public void query(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		DataBaseUtils.query(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "database");
	}

	@ProcessAction(name="layoutHidden")
	public void layoutHidden(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		LayoutUtils.layoutHidden(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "pages");
	}

	@ProcessAction(name="layoutTemplates")
	public void layoutTemplates(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		LayoutUtils.layoutTemplates(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "pages");
	}

	// The action name says documents, but the helper method is the generic-looking
	// DocumentsUtils.reindex; the tab is "documents".
	@ProcessAction(name="reindexDocuments")
	public void reindexDocuments(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		DocumentsUtils.reindex(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "documents");
	}

	// The "documentsPreview" action maps to refreshThumbs, another place where the action name and
	// helper name do not match.
	@ProcessAction(name="documentsPreview")
	public void documentsPreview(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		DocumentsUtils.refreshThumbs(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "documents");
	}

	@ProcessAction(name="documentsPermissions")
	public void documentsPermissions(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		DocumentsUtils.documentsPermissions(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "documents");
	}

	// Third vocabulary action; it returns to "vocabularies" like 66 and 162.
	@ProcessAction(name="vocabularyMove")
	public void vocabularyMove(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		VocabulariesUtils.vocabularyMove(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "vocabularies");
	}

	// Last of the LayoutUtils actions; like the rest it selects "pages".
	@ProcessAction(name="deletePortletLayout")
	public void deletePortletLayout(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		LayoutUtils.deletePortletLayout(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "pages");
	}

	// Plural structure move, distinct from ddmStructureMove at 156.
	@ProcessAction(name="ddmStructuresMove")
	public void ddmStructuresMove(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortalException, SystemException {
		DDMStructureUtils.ddmStructuresMove(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "structures");
	}

	// Handles every resource request through this one override instead of per-ID annotations; the
	// client-side resource URL's ID picks the helper, and that helper writes the response body
	// itself.
	@Override
	public void serveResource(ResourceRequest request, ResourceResponse response) throws PortletException, IOException {
		// getResourceID returns null when the resource URL carried no ID; the log line then prints
		// "serveResource:null" and the String switch below throws NullPointerException.
		String resourceID = request.getResourceID();
		log.info("serveResource:"+resourceID);
		// Matching is exact and case-sensitive, and there is no default branch, so an unknown ID
		// such as "Export" returns with nothing written and no error.
		switch (resourceID) {
		case "export":
			// The bare "export" ID belongs to the structure helper; layout exports use the two
			// dedicated IDs that follow.
			DDMStructureUtils.export(request, response);
			break;
		case "exportPublicLayouts":
			// Both layout export IDs share one helper, and only the third argument differs: false
			// for the public ID here, true for the private ID in the next case.
			LayoutUtils.exportLayouts(request, response, false);
			break;
		case "exportPrivateLayouts":
			LayoutUtils.exportLayouts(request, response, true);
			break;
		case "getTemplates":
			// Template lookup served as a resource, so it runs without an action phase and without
			// any tab change.
			DDMTemplateUtils.getTemplates(request, response);
			break;
		case "getLayoutsByTheme":
			// The two layout lookups here and below write into the resource response and leave the
			// portlet's render state alone.
			LayoutUtils.getLayoutsByTheme(request, response);
			break;
		case "getParentLayoutName":
			LayoutUtils.getParentLayoutName(request, response);
			break;
		}
	}

}
