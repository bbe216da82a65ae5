/*
 * Tests for the structures and templates tabs of the portlet. Each test drives the portlet over
 * HTTP through PortalPage, as a user would, and then reads the in-memory Store directly to check
 * the outcome. The two-argument action calls run as the administrator on the guest site. Because
 * start reloads the sample seed before every test, deletions and moves made in one test do not
 * leak into the next.
 */
package as.asac.asacutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import as.asac.asacutils.stubs.Store;

import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.util.HtmlUtil;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class StructuresTemplatesTabTest {

	/**
	 * The seed must be reloaded before each test, because every test here deletes or moves seeded
	 * records and later tests expect the seeded ids to exist where the seed puts them.
	 */
	@BeforeEach
	public void start() throws Exception {
		PortalPage.start();
	}

	@Test
	public void ddmStructureDeleteDeletesTheStructureWithItsArticlesAndTemplates() throws Exception {
		// Deleting structure 30002 cascades to its template 30103 and to every article keyed
		// EVENTO, so four articles are left.
		PortalPage.action("structures", "ddmStructureDelete", "structureId", "30002");
		assertNull(Store.get(DDMStructure.class, 30002));
		assertNull(Store.get(DDMTemplate.class, 30103));
		assertTrue(Store.list(JournalArticle.class, "ddmStructureKey", "EVENTO").isEmpty());
		assertEquals(4, Store.list(JournalArticle.class).size());

		// An id that matches no structure must still answer HTTP 200, since _send would otherwise
		// fail the test, and it must leave all three structures in place.
		PortalPage.action("structures", "ddmStructureDelete", "structureId", "99999");
		assertEquals(3, Store.list(DDMStructure.class).size());

		// Once 30001 is deleted the guest site has no articles left, so the one NOTICIA article
		// that remains must sit on another site.
		PortalPage.action("structures", "ddmStructureDelete", "structureId", "30001");
		assertTrue(Store.list(JournalArticle.class, "groupId", PortalPage.GUEST_SITE).isEmpty());
		assertEquals(1, Store.list(JournalArticle.class, "ddmStructureKey", "NOTICIA").size());
	}

	@Test
	public void ddmStructureMoveMovesTheStructureWithItsTemplatesOnlyWithUpdate() throws Exception {
		// Without update=true the move is not applied, so the structure stays on the guest site.
		PortalPage.action("structures", "ddmStructureMove", "structureId", "30001", "scopeId", "20103");
		assertEquals(PortalPage.GUEST_SITE, Store.get(DDMStructure.class, 30001).getGroupId());

		// With update=true the structure and its template 30102 both move to the global site,
		// 20103.
		PortalPage.action("structures", "ddmStructureMove", "structureId", "30001", "scopeId", "20103", "update", "true");
		assertEquals(PortalPage.GLOBAL_SITE, Store.get(DDMStructure.class, 30001).getGroupId());
		assertEquals(PortalPage.GLOBAL_SITE, Store.get(DDMTemplate.class, 30102).getGroupId());
	}

	@Test
	public void ddmStructuresMoveMovesTheStructureAndItsTemplatesToTheScope() throws Exception {
		// Unlike ddmStructureMove, this action moves at once, and the template 30103 follows the
		// structure to the organization site.
		PortalPage.action("structures", "ddmStructuresMove", "structureId", "30002", "scopeId", "20122");
		assertEquals(PortalPage.ORGANIZATION_SITE, Store.get(DDMStructure.class, 30002).getGroupId());
		assertEquals(PortalPage.ORGANIZATION_SITE, Store.get(DDMTemplate.class, 30103).getGroupId());

		// When no scopeId is given, nothing moves.
		PortalPage.action("structures", "ddmStructuresMove", "structureId", "30001");
		assertEquals(PortalPage.GUEST_SITE, Store.get(DDMStructure.class, 30001).getGroupId());
	}

	@Test
	public void exportZipsTheSitesStructuresAndTemplatesAndWithAdtTheDisplayTemplates() throws Exception {
		// Entry names take the form structureName-KEY/templateName-KEY.ftl, and the structure
		// definition is stored as structureName.json next to its templates.
		Map<String, String> entries = _unzip(PortalPage.download("export"));
		assertEquals("<h2>${content.getData()}</h2>", entries.get("Noticia-NOTICIA/Noticia destacada-NOTICIA-TPL2.ftl"));
		assertTrue(entries.get("Evento-EVENTO/Evento.json").contains("text_area"));
		assertTrue(entries.containsKey("--/Plantilla libre-LIBRE.ftl"));
		// Only an entry named exactly "ADT/" is checked for here; without adt=true it must be
		// absent.
		assertFalse(entries.containsKey("ADT/"));

		// With adt=true the display templates are added under ADT/, followed by their model class
		// name.
		entries = _unzip(PortalPage.download("export", "adt", "true"));
		assertTrue(entries.get("ADT/com.liferay.asset.kernel.model.AssetEntry/Lista de contenidos-ADT-LISTA.ftl").startsWith("<#list entries"));

		// Passing structureId narrows the archive to that one structure, here three entries in
		// all.
		entries = _unzip(PortalPage.download("export", "structureId", "30002"));
		assertEquals(3, entries.size());
		assertEquals("<div>${content.getData()}</div>", entries.get("Evento-EVENTO/Evento-EVENTO-TPL.ftl"));
	}

	@Test
	public void getTemplatesAnswersTheStructuresTemplatesInJson() throws Exception {
		// The whole JSON body is compared, so a change in key order or spacing breaks this test.
		assertEquals("{\"templates\":[{\"name\":\"Evento\",\"id\":30103,\"uuid\":\"uuid-30103\"}]}", PortalPage.resource("getTemplates", "structureId", "30002"));
	}

	@Test
	public void ddmTemplatesMoveAndADTMoveMoveATemplateToTheScope() throws Exception {
		// Both move actions take the template and target scope the same way, and neither moves
		// anything when scopeId is missing.
		PortalPage.action("templates", "ddmTemplatesMove", "templateId", "30105", "scopeId", "20103");
		assertEquals(PortalPage.GLOBAL_SITE, Store.get(DDMTemplate.class, 30105).getGroupId());

		PortalPage.action("templates", "ddmTemplatesADTMove", "templateId", "30106", "scopeId", "20122");
		assertEquals(PortalPage.ORGANIZATION_SITE, Store.get(DDMTemplate.class, 30106).getGroupId());

		PortalPage.action("templates", "ddmTemplatesADTMove", "templateId", "30107");
		assertEquals(PortalPage.GUEST_SITE, Store.get(DDMTemplate.class, 30107).getGroupId());
	}

	@Test
	public void ddmTemplatesSearchTemplatesListsTheTemplatesHoldingTheText() throws Exception {
		// The search matches on script text. Display templates such as 30106 are left out unless
		// adt is set.
		String page = PortalPage.action("templates", "ddmTemplatesSearchTemplates", "searchText", "getData");
		assertTrue(page.contains("<td>30101</td>") && page.contains("<td>30103</td>"));
		assertFalse(page.contains("<td>30106</td>"));

		// With adt=true only display templates are searched, so 30101 drops out even though the
		// search text changes.
		page = PortalPage.action("templates", "ddmTemplatesSearchTemplates", "searchText", "entries", "adt", "true");
		assertTrue(page.contains("<td>30106</td>") && page.contains("<td>30107</td>") && !page.contains("<td>30101</td>"));
	}

	@Test
	public void ddmTemplatesUpdateTemplatesViewReplacesTheTextInOneOrAllTemplates() throws Exception {
		// Given a templateId, the replacement touches only that template; 30102 keeps "content".
		PortalPage.action("templates", "ddmTemplatesUpdateTemplatesView", "templateId", "30101", "actualText", "content", "newText", "contenido");
		assertEquals("<h1>${contenido.getData()}</h1>", Store.get(DDMTemplate.class, 30101).getScript());
		assertEquals("<h2>${content.getData()}</h2>", Store.get(DDMTemplate.class, 30102).getScript());

		// A templateId of -1 means every template, but display templates such as 30106 stay
		// untouched while adt is unset.
		PortalPage.action("templates", "ddmTemplatesUpdateTemplatesView", "templateId", "-1", "actualText", "content", "newText", "contenido");
		assertEquals("<h2>${contenido.getData()}</h2>", Store.get(DDMTemplate.class, 30102).getScript());
		assertTrue(Store.get(DDMTemplate.class, 30106).getScript().contains("entry"));

		// With adt=true and no templateId, the replacement reaches the display templates.
		PortalPage.action("templates", "ddmTemplatesUpdateTemplatesView", "actualText", "entries", "newText", "items", "adt", "true");
		assertTrue(Store.get(DDMTemplate.class, 30106).getScript().startsWith("<#list items"));
	}

	@Test
	public void deleteTemplateAndDeleteTemplatesComeBackToTheSearchTheyCameFrom() throws Exception {
		// The search text is the URL-encoded form of "<h2>${content.getData()}</h2>". With
		// exact=true only 30102 matches, not 30101.
		String page = PortalPage.get("p_p_id=AsacUtils&p_p_lifecycle=0&_AsacUtils_tabs=templates&_AsacUtils_searchText=%3Ch2%3E%24%7Bcontent.getData()%7D%3C%2Fh2%3E&_AsacUtils_exact=true");
		assertTrue(page.contains("value=\"30102\"") && !page.contains("value=\"30101\""));

		// submit posts the delete form of 30102 with its hidden fields. The page that comes back
		// is the same getData search, so 30101 is still listed and the search text is still there.
		page = PortalPage.submit(PortalPage.get("p_p_id=AsacUtils&p_p_lifecycle=0&_AsacUtils_tabs=templates&_AsacUtils_searchText=getData"), "deleteTemplate30102");
		assertNull(Store.get(DDMTemplate.class, 30102));
		assertTrue(page.contains("value=\"30101\"") && page.contains("value=\"getData\""));

		String script = Store.get(DDMTemplate.class, 30107).getScript();
		// This search uses the whole script of 30107 with exact and adt set. After the delete, the
		// page must carry all three back as hidden fields, with the script HTML-escaped.
		page = PortalPage.submit(PortalPage.get("p_p_id=AsacUtils&p_p_lifecycle=0&_AsacUtils_tabs=templates&_AsacUtils_adt=true&_AsacUtils_exact=true&_AsacUtils_searchText=" + java.net.URLEncoder.encode(script, "UTF-8")), "deleteTemplate30107");
		assertNull(Store.get(DDMTemplate.class, 30107));
		assertTrue(page.contains("name=\"_AsacUtils_adt\" value=\"true\"") && page.contains("name=\"_AsacUtils_exact\" value=\"true\"") && page.contains("value=\"" + HtmlUtil.escape(script) + "\""));
		assertTrue(Store.get(DDMTemplate.class, 30106) != null && Store.get(DDMTemplate.class, 30101) != null);

		// Repeating the name templateIds posts both ids in one request.
		PortalPage.action("templates", "deleteTemplates", "templateIds", "30101", "templateIds", "30106", "searchText", "", "adt", "true", "exact", "false");
		assertNull(Store.get(DDMTemplate.class, 30101));
		assertNull(Store.get(DDMTemplate.class, 30106));
	}

	/**
	 * Reads every archive entry into a map that keeps archive order. A directory entry maps to an
	 * empty string, and a repeated name keeps only its last content.
	 */
	private static Map<String, String> _unzip(byte[] bytes) throws Exception {
		Map<String, String> entries = new LinkedHashMap<>();
		try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(bytes))) {
			for (ZipEntry zipEntry = zipInputStream.getNextEntry(); zipEntry != null; zipEntry = zipInputStream.getNextEntry()) {
				// readAllBytes stops at the end of the current entry, because ZipInputStream
				// reports end of stream at each entry boundary.
				entries.put(zipEntry.getName(), new String(zipInputStream.readAllBytes(), "UTF-8"));
			}
		}
		return entries;
	}

}
