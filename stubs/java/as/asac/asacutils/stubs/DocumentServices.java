// Portal stand-in (stubs/): stands in for the portal's document library and file store.
package as.asac.asacutils.stubs;

import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFileVersion;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLAppLocalServiceWrapper;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceWrapper;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceWrapper;
import com.liferay.document.library.kernel.store.DLStore;
import com.liferay.document.library.kernel.store.DLStoreUtil;
import com.liferay.document.library.kernel.util.DL;
import com.liferay.document.library.kernel.util.DLProcessor;
import com.liferay.document.library.kernel.util.DLProcessorRegistry;
import com.liferay.document.library.kernel.util.DLUtil;
import com.liferay.document.library.kernel.util.ImageProcessor;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.portletfilerepository.PortletFileRepository;
import com.liferay.portal.kernel.portletfilerepository.PortletFileRepositoryUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.OrderByComparator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the portal's document library: folders and file entries with their versions on the
 * in-memory Store; the file store (DLStoreUtil) on a folder of this machine (the setting standin.store);
 * DLUtil's divided paths; and the image processor, which renders no thumbnail: it writes a placeholder
 * file into the store for each thumbnail that the portal would generate.
 */
public class DocumentServices {

	public static final File STORE = new File(System.getProperty("standin.store", new File(System.getProperty("java.io.tmpdir"), "standin-store").getPath()));

	public static class DLAppLocalServiceStandIn extends DLAppLocalServiceWrapper {

		public DLAppLocalServiceStandIn() {
			super(null);
		}

		@Override
		public FileEntry getFileEntry(long fileEntryId) throws PortalException {
			DLFileEntry dlFileEntry = PortalServices.found(Store.get(DLFileEntry.class, fileEntryId), DLFileEntry.class, fileEntryId);
			return Model.create(FileEntry.class, Model.fields(dlFileEntry));
		}

		@Override
		public FileVersion getFileVersion(long fileVersionId) throws PortalException {
			DLFileVersion dlFileVersion = PortalServices.found(Store.get(DLFileVersion.class, fileVersionId), DLFileVersion.class, fileVersionId);
			return Model.create(FileVersion.class, Model.fields(dlFileVersion));
		}

		/**
		 * Unlike the portal's service, the folder is updated without validating the name or
		 * checking for a duplicate name.
		 */
		@Override
		public Folder updateFolder(long folderId, long parentFolderId, String name, String description, ServiceContext serviceContext) throws PortalException {
			DLFolder dlFolder = PortalServices.found(Store.get(DLFolder.class, folderId), DLFolder.class, folderId);
			dlFolder.setParentFolderId(parentFolderId);
			dlFolder.setName(name);
			dlFolder.setDescription(description);
			dlFolder.setModifiedDate(new Date());
			return Model.create(Folder.class, Model.fields(Store.update(dlFolder)));
		}

	}

	public static class DLFileEntryLocalServiceStandIn extends DLFileEntryLocalServiceWrapper {

		public DLFileEntryLocalServiceStandIn() {
			super(null);
		}

		@Override
		public DLFileEntry fetchDLFileEntry(long fileEntryId) {
			return Store.get(DLFileEntry.class, fileEntryId);
		}

		@Override
		public DLFileEntry fetchDLFileEntryByUuidAndGroupId(String uuid, long groupId) {
			return Store.first(DLFileEntry.class, "uuid", uuid, "groupId", groupId);
		}

		@Override
		public List<DLFileEntry> getFileEntries(int start, int end) {
			return Store.page(Store.list(DLFileEntry.class), start, end);
		}

		@Override
		public List<DLFileEntry> getFileEntries(long groupId, long folderId) {
			return Store.list(DLFileEntry.class, "groupId", groupId, "folderId", folderId);
		}

		@Override
		public List<DLFileEntry> getFileEntries(long groupId, long folderId, int start, int end, OrderByComparator<DLFileEntry> orderByComparator) {
			return Store.page(getFileEntries(groupId, folderId), start, end, orderByComparator);
		}

		@Override
		public DLFileEntry getFileEntry(long fileEntryId) throws PortalException {
			return PortalServices.found(fetchDLFileEntry(fileEntryId), DLFileEntry.class, fileEntryId);
		}

		@Override
		public List<DLFileEntry> getGroupFileEntries(long groupId, int start, int end) {
			return getGroupFileEntries(groupId, start, end, null);
		}

		@Override
		public List<DLFileEntry> getGroupFileEntries(long groupId, int start, int end, OrderByComparator<DLFileEntry> orderByComparator) {
			return Store.page(Store.list(DLFileEntry.class, "groupId", groupId), start, end, orderByComparator);
		}

	}

	public static class DLFolderLocalServiceStandIn extends DLFolderLocalServiceWrapper {

		public DLFolderLocalServiceStandIn() {
			super(null);
		}

		@Override
		public DLFolder fetchDLFolder(long folderId) {
			return Store.get(DLFolder.class, folderId);
		}

		@Override
		public List<DLFolder> getDLFolders(int start, int end) {
			return Store.page(Store.list(DLFolder.class), start, end);
		}

		@Override
		public DLFolder getFolder(long folderId) throws PortalException {
			return PortalServices.found(fetchDLFolder(folderId), DLFolder.class, folderId);
		}

		@Override
		public void getGroupSubfolderIds(List<Long> subfolderIds, long groupId, long folderId) {
			for (DLFolder dlFolder : Store.list(DLFolder.class, "groupId", groupId, "parentFolderId", folderId)) {
				subfolderIds.add(dlFolder.getFolderId());
				getGroupSubfolderIds(subfolderIds, groupId, dlFolder.getFolderId());
			}
		}

	}

	/**
	 * The placeholder of a generated thumbnail: where the portal keeps it in the store.
	 */
	public static File thumbnail(FileVersion fileVersion) {
		return new File(STORE, fileVersion.getCompanyId() + "/0/document_thumbnail/" + fileVersion.getGroupId() + DLUtil.getDividedPath(fileVersion.getFileEntryId()) + "/" + fileVersion.getFileVersionId() + "." + fileVersion.getExtension());
	}

	public static void register() {
		Store.register(DLFileEntry.class, "fileEntryId");
		Store.register(DLFileVersion.class, "fileVersionId");
		Store.register(DLFolder.class, "folderId");
		PortalStandIn.register(com.liferay.document.library.kernel.service.DLAppLocalService.class, new DLAppLocalServiceStandIn());
		PortalStandIn.register(com.liferay.document.library.kernel.service.DLFileEntryLocalService.class, new DLFileEntryLocalServiceStandIn());
		PortalStandIn.register(com.liferay.document.library.kernel.service.DLFolderLocalService.class, new DLFolderLocalServiceStandIn());

		// Splits the decimal id into two-digit groups, so 12345 gives /12/34/5. The portal's
		// DLUtil instead builds the path from remainders of dividing by 256.
		new DLUtil().setDL(StandIn.of(DL.class, (name, args) -> {
			if (!name.equals("getDividedPath")) {
				return StandIn.UNSUPPORTED;
			}
			String id = String.valueOf(args[0]);
			StringBuilder path = new StringBuilder();
			for (int i = 0; i < id.length(); i += 2) {
				path.append('/').append(id, i, Math.min(i + 2, id.length()));
			}
			return path.toString();
		}));
		// Only deleteDirectory works here; it removes STORE/companyId/repositoryId/dirName,
		// deepest paths first. The portal's store also reads and writes files.
		new DLStoreUtil().setStore(StandIn.of(DLStore.class, (name, args) -> {
			if (!name.equals("deleteDirectory")) {
				return StandIn.UNSUPPORTED;
			}
			File directory = new File(STORE, args[0] + "/" + args[1] + "/" + args[2]);
			if (directory.exists()) {
				Files.walk(directory.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
			return null;
		}));
		ImageProcessor imageProcessor = StandIn.of(ImageProcessor.class, new Class<?>[] {DLProcessor.class}, (name, args) -> {
			switch (name) {
				case "getThumbnailType": return ((FileVersion)args[0]).getExtension();
				// The source version in args[0] is ignored, and only image/ MIME types get a
				// placeholder.
				case "generateImages": {
					FileVersion fileVersion = (FileVersion)args[1];
					if (String.valueOf(fileVersion.getMimeType()).startsWith("image/")) {
						File thumbnail = thumbnail(fileVersion);
						thumbnail.getParentFile().mkdirs();
						Files.write(thumbnail.toPath(), ("thumbnail of " + fileVersion.getFileName()).getBytes("UTF-8"));
					}
					return null;
				}
				default: return StandIn.UNSUPPORTED;
			}
		});
		// Returns the one image processor for whatever type is asked for. The portal's registry
		// looks the processor up by type.
		PortalStandIn.register(DLProcessorRegistry.class, StandIn.of(DLProcessorRegistry.class, (name, args) -> name.equals("getDLProcessor") ? imageProcessor : StandIn.UNSUPPORTED));
		// The theme display is ignored, so the URL has no host or context path. The title is left
		// unencoded, unlike the portal, which URL-encodes it.
		new PortletFileRepositoryUtil().setPortletFileRepository(StandIn.of(PortletFileRepository.class, (name, args) -> {
			if (!name.equals("getPortletFileEntryURL")) {
				return StandIn.UNSUPPORTED;
			}
			FileEntry fileEntry = (FileEntry)args[1];
			return "/documents/portlet_file_entry/" + fileEntry.getGroupId() + "/" + fileEntry.getTitle() + "/" + fileEntry.getUuid() + args[2];
		}));

		Model.on(DLFileEntry.class, "getFolder", (dlFileEntry, args) -> (((DLFileEntry)dlFileEntry).getFolderId() <= 0) ? Model.create(DLFolder.class, new LinkedHashMap<>()) : Store.get(DLFolder.class, ((DLFileEntry)dlFileEntry).getFolderId()));
		// Takes the version with the highest id, or null if there is none. The portal's entry
		// fetches the version matching getVersion() and throws if it is missing.
		Model.on(DLFileEntry.class, "getFileVersion", (dlFileEntry, args) -> Store.list(DLFileVersion.class, "fileEntryId", ((DLFileEntry)dlFileEntry).getFileEntryId()).stream().max(Comparator.comparingLong(DLFileVersion::getFileVersionId)).orElse(null));
		Model.on(DLFolder.class, "getAncestors", (dlFolder, args) -> {
			List<DLFolder> ancestors = new ArrayList<>();
			for (DLFolder parent = Store.get(DLFolder.class, ((DLFolder)dlFolder).getParentFolderId()); parent != null; parent = Store.get(DLFolder.class, parent.getParentFolderId())) {
				ancestors.add(parent);
			}
			return ancestors;
		});
	}

}
