/*
 * Drives each articles-tab action through PortalPage.action, passing the tab name, the action name
 * and then parameter names and values in alternating pairs, and checks the outcome by reading
 * JournalArticle, AssetEntry, DDMTemplate, ResourcePermission and AssetDisplayPageEntry rows back
 * from Store, or by searching the returned page, the log or the index data. Most tests run an
 * action twice. The first run has no "update" parameter, and the test checks that nothing was
 * written. The second run repeats it with update set to true, so both the preview and the
 * committing path are covered. The ids asserted (articles from 40001, structures and templates
 * from 30001, asset entries from 40501) are the starting rows every test expects.
 */
package as.asac.asacutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import as.asac.asacutils.stubs.Store;

import com.liferay.asset.display.page.model.AssetDisplayPageEntry;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.model.ResourcePermission;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ArticlesTabTest {

	/**
	 * Runs before each test. Several tests delete or rewrite articles, while others assert exact
	 * counts such as eight articles, so each test relies on this call to begin from the same rows.
	 */
	@BeforeEach
	public void start() throws Exception {
		PortalPage.start();
	}

	@Test
	public void changeDDMStructureMovesTheArticlesOfOneStructureToAnother() throws Exception {
		// Without update the call changes nothing: article 40004 still carries the EVENTO key
		// afterwards.
		PortalPage.action("articles", "changeDDMStructure", "structureIdFrom", "30002", "structureIdTo", "30001");
		assertEquals("EVENTO", _article(40004).getDDMStructureKey());

		// With update, the articles of structure 30002 are moved to 30001. Article 40004 takes the
		// NOTICIA structure key and the NOTICIA-TPL template key, the asset entry with classPK
		// 40503 gets class type 30001, and article 40001 ends up on NOTICIA as well.
		PortalPage.action("articles", "changeDDMStructure", "structureIdFrom", "30002", "structureIdTo", "30001", "update", "true");
		assertEquals("NOTICIA", _article(40004).getDDMStructureKey());
		assertEquals("NOTICIA-TPL", _article(40004).getDDMTemplateKey());
		assertEquals(30001, Store.first(AssetEntry.class, "classPK", 40503L).getClassTypeId());
		assertEquals("NOTICIA", _article(40001).getDDMStructureKey());
	}

	@Test
	public void chechkArticlesCategoriesListsEachStructureWithItsOwnCategories() throws Exception {
		// The joined log is one string in which each structure's section starts with
		// "DDMStructure: ". Cutting the log at a structure's heading and splitting on that marker
		// gives an empty element [0]. Element [1] then holds just that structure's block, up to
		// the next heading, so each assertion sees only one structure's categories.
		PortalPage.action("articles", "chechkArticlesCategories", "showVocabularies", "true", "showCategories", "true");
		String log = String.join("\n", PortalPage.log());
		String noticia = log.substring(log.indexOf("DDMStructure: Noticia")).split("DDMStructure: ")[1];
		String evento = log.substring(log.indexOf("DDMStructure: Evento")).split("DDMStructure: ")[1];
		// Each assertion passes the block as its failure message. The check is two-sided: Noticia
		// must list Deportes, Cultura and General but not Agenda, and Evento must list Agenda but
		// not Deportes, which fails if categories are pooled across structures.
		assertTrue(noticia.contains("Deportes") && noticia.contains("Cultura") && noticia.contains("General"), noticia);
		assertFalse(noticia.contains("Agenda"), noticia);
		assertTrue(evento.contains("Agenda") && !evento.contains("Deportes"), evento);
	}

	@Test
	public void cleanScriptsStripsTheLatestVersionOfTheArticleOnlyWithUpdate() throws Exception {
		// Without update the script in 40002 survives.
		PortalPage.action("articles", "cleanScriptsFromJournalArticles", "articleId", "A1");
		assertTrue(_article(40002).getContent().contains("<script>"));

		// With update the test expects only 40002 to be stripped, and 40001 must keep its script.
		PortalPage.action("articles", "cleanScriptsFromJournalArticles", "articleId", "A1", "update", "true");
		assertFalse(_article(40002).getContent().contains("<script>"));
		assertTrue(_article(40001).getContent().contains("<script>"));
	}

	@Test
	public void cleanScriptsWithNeitherArticleNorStructureCleansTheWholeSite() throws Exception {
		// With neither articleId nor structureKey the cleaning is not limited to one article, so
		// 40001 is stripped. Article 40005 keeps its script, which shows the scope is still
		// narrower than every stored row.
		PortalPage.action("articles", "cleanScriptsFromJournalArticles", "update", "true");
		assertFalse(_article(40001).getContent().contains("<script>"));
		assertTrue(_article(40005).getContent().contains("<script>"));

		// An articleId that matches nothing must still complete, and the row count stays at eight.
		PortalPage.action("articles", "cleanScriptsFromJournalArticles", "articleId", "NONE", "update", "true");
		assertEquals(8, Store.list(JournalArticle.class).size());
	}

	@Test
	public void cleanStylesStripsStylesFromTheArticlesOfTheStructure() throws Exception {
		PortalPage.action("articles", "cleanStylesFromJournalArticles", "structureKey", "EVENTO", "update", "true");
		// The expected "<p >" keeps the space that stood before the removed attribute, so the
		// check pins the exact output. The style block goes as well, while 40002, which is outside
		// EVENTO, keeps its inline style attribute.
		assertTrue(_article(40004).getContent().contains("<p >Evento</p>"));
		assertFalse(_article(40004).getContent().contains("<style>"));
		assertTrue(_article(40002).getContent().contains("style=\"color:red\""));
	}

	@Test
	public void createDefaultContentsAddsArticlesOfTheBasicStructure() throws Exception {
		// This action writes without an update flag. A total of 2 yields exactly two
		// BASIC-WEB-CONTENT articles, and the second one's title starts with "2", so titles are
		// numbered by position from 1.
		PortalPage.action("articles", "createDefaultContents", "total", "2");
		List<JournalArticle> articles = Store.list(JournalArticle.class, "ddmStructureKey", "BASIC-WEB-CONTENT");
		assertEquals(2, articles.size());
		assertEquals("2 Lorem Ipsum generator", articles.get(1).getTitle(PortalPage.LOCALE));
		assertEquals(PortalPage.GUEST_SITE, articles.get(0).getGroupId());
	}

	@Test
	public void deleteJournalArticleDeletesEveryVersionOrOneRowOnlyWithUpdate() throws Exception {
		// Without update no version is deleted and all eight rows remain.
		PortalPage.action("articles", "deleteJournalArticle", "articleId", "A1");
		assertEquals(8, Store.list(JournalArticle.class).size());

		// With update every A1 row is gone, as are row 40004 and the asset entry with classPK
		// 40501.
		PortalPage.action("articles", "deleteJournalArticle", "articleId", "A1", "id", "40004", "update", "true");
		assertTrue(Store.list(JournalArticle.class, "articleId", "A1").isEmpty());
		assertNull(_article(40004));
		assertNull(Store.first(AssetEntry.class, "classPK", 40501L));
	}

	@Test
	public void deleteJournalArticlesDeletesAStructureOrTheWholeSite() throws Exception {
		// Deleting the EVENTO articles takes the store from eight rows to four.
		PortalPage.action("articles", "deleteJournalArticles", "structureKey", "EVENTO", "update", "true");
		assertNull(_article(40004));
		assertEquals(4, Store.list(JournalArticle.class).size());

		// With no structureKey the deletion leaves a single row, which belongs to
		// ORGANIZATION_SITE, so that site is not touched.
		PortalPage.action("articles", "deleteJournalArticles", "update", "true");
		assertEquals(1, Store.list(JournalArticle.class).size());
		assertEquals(PortalPage.ORGANIZATION_SITE, Store.list(JournalArticle.class).get(0).getGroupId());
	}

	@Test
	public void duplicateJournalArticlesCopiesTheArticleWithNumberedTitles() throws Exception {
		PortalPage.action("articles", "duplicateJournalArticles", "articleId", "A2", "total", "2");
		// The trailing space in the prefix only matches titles followed by a suffix. The copies
		// come back in creation order, so index 1 is copy number 2, and both copies carry 40003's
		// content.
		List<JournalArticle> copies = Store.list(JournalArticle.class, article -> article.getTitle(PortalPage.LOCALE).startsWith("Noticia dos "));
		assertEquals(2, copies.size());
		assertEquals("Noticia dos 2", copies.get(1).getTitle(PortalPage.LOCALE));
		assertEquals(_article(40003).getContent(), copies.get(0).getContent());
	}

	@Test
	public void expirationJournalArticlesExpiresAndApprovesAgain() throws Exception {
		// Expiring EVENTO sets 40004 to expired and stores the given date, while 40003, which is
		// outside that structure, stays approved. The date is compared through a yyyy-MM-dd
		// formatter in the default time zone.
		PortalPage.action("articles", "expirationJournalArticles", "structureKey", "EVENTO", "expiration", "true", "expirationDate", "2026-12-31");
		assertEquals(WorkflowConstants.STATUS_EXPIRED, _article(40004).getStatus());
		assertEquals(WorkflowConstants.STATUS_APPROVED, _article(40003).getStatus());
		assertEquals("2026-12-31", new java.text.SimpleDateFormat("yyyy-MM-dd").format(_article(40004).getExpirationDate()));

		// Running the action again without the expiration flag approves the EVENTO article again.
		PortalPage.action("articles", "expirationJournalArticles", "structureKey", "EVENTO");
		assertEquals(WorkflowConstants.STATUS_APPROVED, _article(40004).getStatus());
	}

	@Test
	public void normalizeJournalURLFixesUrlTitlesOnlyWithUpdate() throws Exception {
		// Decoding without update leaves the stored url title "/noticia-dos" as it is.
		PortalPage.action("articles", "normalizeJournalURL", "decode", "true");
		assertEquals("/noticia-dos", _article(40003).getUrlTitle());

		// With update the leading slash is dropped, 40004 is normalized too, and the friendly URL
		// map for LOCALE gets the same value as the url title.
		PortalPage.action("articles", "normalizeJournalURL", "decode", "true", "update", "true");
		assertEquals("noticia-dos", _article(40003).getUrlTitle());
		assertEquals("evento-uno", _article(40004).getUrlTitle());
		assertEquals("noticia-dos", _article(40003).getFriendlyURLMap().get(PortalPage.LOCALE));

		// Passing articleId A1 limits the run to that article, whose version 40002 gets
		// "noticia-uno" in its friendly URL map.
		PortalPage.action("articles", "normalizeJournalURL", "articleId", "A1", "update", "true");
		assertEquals("noticia-uno", _article(40002).getFriendlyURLMap().get(PortalPage.LOCALE));
	}

	@Test
	public void normalizeJournalURLGivesEveryVersionOfAnArticleOneUrlTitleUniqueOnTheSite() throws Exception {
		// Rows 40006 and 40007 share "evento-dos", while 40008 gets "evento-dos-1". Versions of
		// one article keep a single title, and a clash with another article on the site adds a
		// numeric suffix.
		PortalPage.action("articles", "normalizeJournalURL", "structureKey", "EVENTO", "update", "true");
		assertEquals("evento-dos", _article(40006).getUrlTitle());
		assertEquals("evento-dos", _article(40007).getUrlTitle());
		assertEquals("evento-dos-1", _article(40008).getUrlTitle());
	}

	@Test
	public void permissionsJournalArticlesSetsAndRemovesTheRolesActions() throws Exception {
		// A multi-valued parameter is passed by repeating its name, as with the two actionIds
		// here. Enabling VIEW and UPDATE for NOTICIA creates two permission rows for role 20113.
		PortalPage.action("articles", "permissionsJournalArticles", "structureKey", "NOTICIA", "actionIds", "VIEW", "actionIds", "UPDATE", "roleId", "20113", "enabled", "true");
		List<ResourcePermission> resourcePermissions = Store.list(ResourcePermission.class, "roleId", 20113L);
		assertEquals(2, resourcePermissions.size());
		assertTrue(resourcePermissions.get(0).hasActionId("UPDATE"));

		// Without enabled the listed action is removed: UPDATE disappears and VIEW stays on the
		// first row.
		PortalPage.action("articles", "permissionsJournalArticles", "structureKey", "NOTICIA", "actionIds", "UPDATE", "roleId", "20113");
		assertFalse(Store.list(ResourcePermission.class, "roleId", 20113L).get(0).hasActionId("UPDATE"));
		assertTrue(Store.list(ResourcePermission.class, "roleId", 20113L).get(0).hasActionId("VIEW"));
	}

	@Test
	public void reindexJournalArticlesIndexesTheLatestVersionsOfTheStructure() throws Exception {
		PortalPage.action("articles", "reindexJournalArticles", "structureId", "30001");
		// Without update no JournalArticle document appears in the index data.
		assertFalse(PortalPage.data().contains("JournalArticle_PORTLET_"));

		PortalPage.action("articles", "reindexJournalArticles", "structureId", "30001", "update", "true");
		String data = PortalPage.data();
		// With update the documents for 40501 and 40502 appear, but 40503 is not reindexed for
		// structure 30001.
		assertTrue(data.contains("JournalArticle_PORTLET_40501") && data.contains("JournalArticle_PORTLET_40502"));
		assertFalse(data.contains("JournalArticle_PORTLET_40503"));
	}

	@Test
	public void searchJournalArticlesListsAndReplacesInTheHits() throws Exception {
		// Keywords and a tag name together narrow the table to row 40002 of A1, and A2 does not
		// appear.
		String page = PortalPage.action("articles", "searchJournalArticles", "keywords", "Hola", "assetTagNames", "portada");
		assertTrue(page.contains("<td>40002</td><td>A1</td>"));
		assertFalse(page.contains("<td>A2</td>"));

		// Replacing with update rewrites only the hit 40002, and 40001 still contains "Hola".
		PortalPage.action("articles", "searchJournalArticles", "keywords", "Hola", "replace", "true", "replaceText", "Adios", "update", "true");
		assertTrue(_article(40002).getContent().contains("Adios mundo"));
		assertTrue(_article(40001).getContent().contains("Hola"));

		// The category filter's parameter name carries the vocabulary id after the underscore, and
		// its value is the category id, here selecting A2 but not A1.
		page = PortalPage.action("articles", "searchJournalArticles", "assetCategoryIds_50001", "50102");
		assertTrue(page.contains("<td>A2</td>") && !page.contains("<td>A1</td>"));
	}

	@Test
	public void updateArticlesDefaultTemplatePointsTheArticlesAtTheTemplate() throws Exception {
		// Without update the articles keep NOTICIA-TPL, yet template 30104 listed in
		// deleteTemplateIds is already deleted.
		PortalPage.action("articles", "updateArticlesDefaultTemplate", "templateId", "30102", "scope", "group", "deleteTemplateIds", "30104");
		assertEquals("NOTICIA-TPL", _article(40001).getDDMTemplateKey());
		assertNull(Store.get(DDMTemplate.class, 30104));

		// With update and no group scope, both 40001 and 40005 point at NOTICIA-TPL2.
		PortalPage.action("articles", "updateArticlesDefaultTemplate", "templateId", "30102", "update", "true");
		assertEquals("NOTICIA-TPL2", _article(40001).getDDMTemplateKey());
		assertEquals("NOTICIA-TPL2", _article(40005).getDDMTemplateKey());
	}

	@Test
	public void updateArticlesDefaultTemplateChangesNothingForAMissingTemplateOrOneWithoutStructure() throws Exception {
		// Template 99999 does not exist, and the test name describes 30105 as a template without a
		// structure. For both, the articles tab is rendered again and nothing changes, including
		// the requested deletion of 30104, so both cases are rejected before any write.
		for (String templateId : new String[] {"99999", "30105"}) {
			String page = PortalPage.action("articles", "updateArticlesDefaultTemplate", "templateId", templateId, "update", "true", "deleteTemplateIds", "30104");
			assertTrue(page.contains("class=\"tab tab-articles\""));
		}
		assertEquals("NOTICIA-TPL", _article(40001).getDDMTemplateKey());
		assertNotNull(Store.get(DDMTemplate.class, 30104));
	}

	@Test
	public void updateArticlesDisplayPageSetsTheDisplayPageOfTheCategorisedArticles() throws Exception {
		// Structure 30001 together with category 50103 from vocabulary 50002 selects the articles,
		// and plid 20201 gives their display page.
		PortalPage.action("articles", "updateArticlesDisplayPage", "structureId", "30001", "assetCategoryIds_50002", "50103", "plid", "20201", "update", "true");
		assertEquals("uuid-inicio", _article(40002).getLayoutUuid());
		// String.valueOf turns a null uuid into "null" and replace strips it, so both null and ""
		// pass as "no display page".
		assertEquals("", String.valueOf(_article(40003).getLayoutUuid()).replace("null", ""));
		assertEquals(40501, Store.first(AssetDisplayPageEntry.class).getClassPK());
	}

	/**
	 * Looks the article up by primary key. It returns null once the row is deleted, which the
	 * delete tests rely on.
	 */
	private static JournalArticle _article(long id) {
		return Store.get(JournalArticle.class, id);
	}

}
