/*
 * Tests the indexer and documents tabs. Each action runs through PortalPage.action, and its effect
 * on the search index is read from PortalPage.data(), where a document shows up as a class-name
 * prefix followed by an id. FILE and FOLDER hold those prefixes, so data.contains(FILE + "60101")
 * asks whether file entry 60101 is indexed. Other tests read permission rows from Store, thumbnail
 * files under DocumentServices.STORE, or the log lines.
 */
package as.asac.asacutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import as.asac.asacutils.stubs.DocumentServices;
import as.asac.asacutils.stubs.Store;

import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.portal.kernel.model.ResourcePermission;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class DocumentsIndexerTabTest {

	private static final String FILE = "com.liferay.document.library.kernel.model.DLFileEntry_PORTLET_";

	private static final String FOLDER = "com.liferay.document.library.kernel.model.DLFolder_PORTLET_";

	@BeforeEach
	public void start() throws Exception {
		PortalPage.start();
	}

	@Test
	public void deleteBrokenIndexDeletesTheSitesDocumentsOfMissingEntriesOnlyWithUpdate() throws Exception {
		// Without update the index document for 60199 stays, but the log already names it as one
		// to delete.
		PortalPage.action("indexer", "deleteBrokenIndex", "entities", "files");
		assertTrue(PortalPage.data().contains(FILE + "60199"));
		assertTrue(PortalPage.log().contains("Eliminando \u00c3\u00adndice <DLFileEntry>: 60199"));

		// With update only 60199 is removed. File documents 60101 and 60198 and the folder
		// document 60099 survive, because this run only handles files.
		PortalPage.action("indexer", "deleteBrokenIndex", "entities", "files", "update", "true");
		String data = PortalPage.data();
		assertFalse(data.contains(FILE + "60199"));
		assertTrue(data.contains(FILE + "60101") && data.contains(FILE + "60198") && data.contains(FOLDER + "60099"));

		// The folders run removes folder document 60099 and keeps 60001.
		PortalPage.action("indexer", "deleteBrokenIndex", "entities", "folders", "update", "true");
		data = PortalPage.data();
		assertFalse(data.contains(FOLDER + "60099"));
		assertTrue(data.contains(FOLDER + "60001"));
	}

	@Test
	public void deleteIndexByFileEntryIdAndByFolderIdDeleteTheFilesDocuments() throws Exception {
		// Deleting by file entry id takes effect without an update flag.
		PortalPage.action("documents", "deleteIndexByFileEntryId", "fileEntryId", "60101");
		assertFalse(PortalPage.data().contains(FILE + "60101"));

		// Reindexing folder 60001 puts 60101 back, so the delete by folder has something to
		// remove.
		PortalPage.action("documents", "reindexDocuments", "folderId", "60001");
		assertTrue(PortalPage.data().contains(FILE + "60101"));

		PortalPage.action("documents", "deleteIndexByFolderId", "folderId", "60001");
		String data = PortalPage.data();
		assertFalse(data.contains(FILE + "60101") || data.contains(FILE + "60102"));
	}

	@Test
	public void deleteIndexByFileEntryIdOfAMissingFileChangesNothingAndEnds() throws Exception {
		// The index data is captured first. A missing id and an empty id must both render the
		// documents tab, log the completion line and leave the data unchanged.
		String data = PortalPage.data();
		for (String fileEntryId : new String[] {"99999", ""}) {
			String page = PortalPage.action("documents", "deleteIndexByFileEntryId", "fileEntryId", fileEntryId);
			assertTrue(page.contains("class=\"tab tab-documents\""));
			assertTrue(PortalPage.log().contains("Eliminacion de documento indexado finzalizada"));
		}
		assertEquals(data, PortalPage.data());
	}

	@Test
	public void documentsPermissionsSetsTheFoldersAndFilesActionsOnlyWithUpdate() throws Exception {
		// Without update no permission row is written for role 20113.
		PortalPage.action("documents", "documentsPermissions", "folderId", "60001", "roleId", "20113", "dlFolderActionIds", "VIEW", "dlFileEntryActionIds", "VIEW");
		assertTrue(Store.list(ResourcePermission.class, "roleId", 20113L).isEmpty());

		// A repeated parameter supplies several action ids. With update the subfolder 60002 gains
		// ADD_DOCUMENT and file 60101 gains VIEW, for four rows in total.
		PortalPage.action("documents", "documentsPermissions", "folderId", "60001", "roleId", "20113", "dlFolderActionIds", "VIEW", "dlFolderActionIds", "ADD_DOCUMENT", "dlFileEntryActionIds", "VIEW", "update", "true");
		assertTrue(Store.first(ResourcePermission.class, "name", DLFolder.class.getName(), "primKey", "60002").hasActionId("ADD_DOCUMENT"));
		assertTrue(Store.first(ResourcePermission.class, "name", DLFileEntry.class.getName(), "primKey", "60101").hasActionId("VIEW"));
		assertEquals(4, Store.list(ResourcePermission.class, "roleId", 20113L).size());
	}

	@Test
	public void documentsPreviewRegeneratesTheThumbnailsOfTheFolder() throws Exception {
		// A leftover thumbnail, 60202-1.jpg, is created beforehand. The preview run must delete it
		// and write 60202.jpg and 60201.png.
		File stale = new File(DocumentServices.STORE, "20101/0/document_thumbnail/20121/60/10/2/60202-1.jpg");
		stale.getParentFile().mkdirs();
		stale.createNewFile();

		PortalPage.action("documents", "documentsPreview", "folderId", "60001");
		assertFalse(stale.exists());
		assertTrue(new File(DocumentServices.STORE, "20101/0/document_thumbnail/20121/60/10/2/60202.jpg").exists());
		assertTrue(new File(DocumentServices.STORE, "20101/0/document_thumbnail/20121/60/10/1/60201.png").exists());

		// With no folder the action neither creates the PDF thumbnail when it is absent nor
		// deletes it once the file exists.
		File pdfThumbnail = new File(DocumentServices.STORE, "20101/0/document_thumbnail/20121/60/10/3/60203.pdf");
		PortalPage.action("documents", "documentsPreview");
		assertFalse(pdfThumbnail.exists());

		pdfThumbnail.getParentFile().mkdirs();
		pdfThumbnail.createNewFile();
		PortalPage.action("documents", "documentsPreview");
		assertTrue(pdfThumbnail.exists());
	}

	@Test
	public void listDocumentsReportsTheFilesBySizeAndTheFolders() throws Exception {
		PortalPage.action("documents", "listDocuments");
		List<String> log = PortalPage.log();
		// The line before the count line is manual.pdf and the one before that is foto.jpg, which
		// pins their order in the listing. The root folder is reported with id 0, an empty title
		// and path, and a size in bytes.
		int number = log.indexOf("Number of DLFileEntries: 4");
		assertTrue(log.contains("dlFolder: {title: Logos, folderId: 60002, size: 2 kB, path: /Im\u00e1genes}"));
		assertTrue(log.contains("dlFolder: {title: , folderId: 0, size: 512 B, path: }"));
		assertTrue(log.get(number - 2).contains("title: foto.jpg") && log.get(number - 1).contains("title: manual.pdf"));
	}

	@Test
	public void reindexDocumentsReindexesTheFolderTreeWithItsFiles() throws Exception {
		// Reindexing folder 60001 covers subfolder 60002 and file 60102, but not 60103.
		PortalPage.action("documents", "reindexDocuments", "folderId", "60001");
		String data = PortalPage.data();
		assertTrue(data.contains(FOLDER + "60002") && data.contains(FILE + "60102"));
		assertFalse(data.contains(FILE + "60103"));
	}

	@Test
	public void reindexIndexesEachEntityOfTheCompany() throws Exception {
		// Listing entity types leaves users unindexed, while "all" also indexes users,
		// organizations, tags, calendar bookings and folders.
		PortalPage.action("indexer", "reindex", "entities", "structures", "entities", "templates", "entities", "articles", "entities", "files");
		String data = PortalPage.data();
		assertTrue(data.contains("DDMStructure_PORTLET_30001") && data.contains("DDMTemplate_PORTLET_30101") && data.contains("JournalArticle_PORTLET_40504") && data.contains(FILE + "60104"));
		assertFalse(data.contains("User_PORTLET_"));

		PortalPage.action("indexer", "reindex", "entities", "all");
		data = PortalPage.data();
		assertTrue(data.contains("User_PORTLET_20131") && data.contains("Organization_PORTLET_20402") && data.contains("AssetTag_PORTLET_50202") && data.contains("CalendarBooking_PORTLET_70204") && data.contains(FOLDER + "60004"));
	}

}
