/*
 * Portlet action helpers for a site's Document Library: they log storage usage, drop or rebuild
 * search index documents, set a role's permissions across a folder tree, and regenerate image
 * previews and thumbnails. Each public method reads the ThemeDisplay and request parameters from
 * the ActionRequest and takes the scope group from it. Four of them expand a folderId into that
 * folder plus all its descendants through getGroupSubfolderIds before touching file entries.
 * refreshThumbs relies on the private deleteFiles overloads, which build store paths with
 * getPathSegment so old images are removed before new ones are generated. The class keeps no
 * mutable state; only the logger and the path constants are shared.
 */
package as.asac.asacutils.utils;

import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.document.library.kernel.store.DLStoreUtil;
import com.liferay.document.library.kernel.util.DLUtil;
import com.liferay.document.library.kernel.util.ImageProcessorUtil;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.portletfilerepository.PortletFileRepositoryUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.OrderByComparator;
import com.liferay.portal.kernel.util.OrderByComparatorFactoryUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringBundler;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletURL;

public class DocumentsUtils {
	
	private static Log log = LogFactoryUtil.getLog(DocumentsUtils.class);
	
	/**
	 * Repository id passed to DLStoreUtil for every preview and thumbnail directory this class
	 * deletes.
	 */
	public static final long REPOSITORY_ID = 0;
	
	/**
	 * Store path prefixes for thumbnails and previews; each ends in a slash, so getPathSegment can
	 * append the groupId directly after it.
	 */
	public static final String THUMBNAIL_PATH = "document_thumbnail/";
	public static final String PREVIEW_PATH = "document_preview/";
	
	/**
	 * Logs every file entry in the scope group, then the five folders with the largest summed file
	 * size; nothing is changed. Per-entry lines go to debug except the final two entries, so at
	 * info level only the largest files and the folder ranking appear.
	 */
	public static void listDocuments(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId =  themeDisplay.getScopeGroupId();

		long totalSize = 0;
		
		// The comparator sorts by the size column with ascending set to true, so the largest files
		// come last in the list.
		OrderByComparator orderByComparator = OrderByComparatorFactoryUtil.create("dlfileentry", "size", true);
		
		List<DLFileEntry> allDLFileEntries = DLFileEntryLocalServiceUtil.getGroupFileEntries(groupId, QueryUtil.ALL_POS, QueryUtil.ALL_POS, orderByComparator);
		
		int total = allDLFileEntries.size();
		int index = 0;
		
		// Running total of bytes per folder, keyed by the DLFolder of each entry; it feeds the
		// folder ranking below.
		Map<DLFolder, Long> map = new HashMap<>();
		
		for (DLFileEntry dlFileEntry : allDLFileEntries) {
			
			DLFolder dlFolder = dlFileEntry.getFolder();
			// getAncestors is reversed below so the path string is built from the top-most folder
			// downward.
			List<DLFolder> folderAncestors  = dlFileEntry.getFolder().getAncestors();
			
			String folderAncestorsNames = "";
			
			FileEntry fileEntry = DLAppLocalServiceUtil.getFileEntry(dlFileEntry.getFileEntryId());
			
			String fileEntryURL = PortletFileRepositoryUtil.getPortletFileEntryURL(themeDisplay, fileEntry, StringPool.BLANK);
			
			Collections.reverse(folderAncestors);
			for(DLFolder folder : folderAncestors) {
				folderAncestorsNames += "/" + folder.getName();
			}

			long size = dlFileEntry.getSize();
			
			// The first file of a folder creates its total, and later files add to it. For
			// example, files of 100 and 250 bytes in one folder leave 350 in the map.
			if(map.containsKey(dlFolder)) {
				long count = map.get(dlFolder);
				map.put(dlFolder, count +size);
			}else {
				map.put(dlFolder, size);
			}
			
			totalSize += size;
			
			String msg = "dlFileEntry: {title: " + dlFileEntry.getTitle() 
                    + ", folderId: " + dlFileEntry.getFolderId()
                    + ", size: " + readableFileSize(dlFileEntry.getSize())
                    + ", path: " + folderAncestorsNames
                    + ", fileURL: " + fileEntryURL + "}";
  
			// index runs from 0 to total-1, so this picks the last two entries. With 10 entries,
			// indexes 8 and 9 are logged at info and indexes 0 to 7 at debug.
			if(index == (total-2) || index == (total-1) || index == total) {
				log.info(msg);
			}else {
				log.debug(msg);
			}
			index++;
		}
		
		log.info("Number of DLFileEntries: " + allDLFileEntries.size());
		log.info("Total size: " + readableFileSize(totalSize));
		
		log.info("------------DLFolders----------");
		LinkedHashMap<DLFolder, Long> sortedMap = new LinkedHashMap<>();
		// Re-inserts the folder totals into a LinkedHashMap in descending size order; the
		// insertion order of the LinkedHashMap is what makes the "first five" below the five
		// largest.
		map.entrySet().stream().sorted(Map.Entry.<DLFolder, Long>comparingByValue(Comparator.reverseOrder())).
        forEachOrdered(x -> sortedMap.put(x.getKey(), x.getValue()));
		
		int item = 0;
		for(Entry<DLFolder, Long> entry : sortedMap.entrySet()) {
			
			DLFolder dlFolder = entry.getKey();
			long size = entry.getValue();
			// Only the first five folders in size order are logged; item still counts through the
			// rest of the map.
			if(item < 5) {
				List<DLFolder> folderAncestors  = dlFolder.getAncestors();
				
				Collections.reverse(folderAncestors);
				
				String folderAncestorsNames = "";
				for(DLFolder folder : folderAncestors) {
					folderAncestorsNames += "/" + folder.getName();
				}
				
				String msg = "dlFolder: {title: " + dlFolder.getName() 
	                    + ", folderId: " + dlFolder.getFolderId()
	                    + ", size: " + readableFileSize(size)
	                    + ", path: " + folderAncestorsNames + "}";
	  
				log.info(msg);
			}
			item++;
		}
	}
	
	/**
	 * Removes one file entry's document from the search index, using the fileEntryId request
	 * parameter. The entry itself and its file stay in the Document Library. If fetchDLFileEntry
	 * finds nothing, for example for id 0 or a deleted entry, only the final log line runs.
	 */
	public static void deleteIndexByFileEntryId(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		String portletId = (String) actionRequest.getAttribute(WebKeys.PORTLET_ID);
		long groupId =  themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId(); 

		// Traemos un objeto de tipo UploadPortletRequest
		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);

		Map<String, String[]> parameters = new HashMap<>();

		PortletPreferences prop = actionRequest.getPreferences();
		// Obtenemos la informacion de la request
		long fileEntryId = ParamUtil.getLong(actionRequest, "fileEntryId");
		log.info("fileEntryId: " + fileEntryId);

		PortletURL redirectURL = PortletURLFactoryUtil.create(
				PortalUtil.getHttpServletRequest(actionRequest), portletId,
				themeDisplay.getLayout().getPlid(), PortletRequest.RENDER_PHASE);

		redirectURL.setParameter("jspPage", "/html/importadminportlet/view.jsp");
		redirectURL.setParameter("tabs2", "import-documents");
		
		// The indexer registered for DLFileEntry handles the removal; it is looked up on every
		// call rather than cached.
		Indexer dlFileEntryIndexer = IndexerRegistryUtil.getIndexer(DLFileEntry.class);
		ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
		
		DLFileEntry dlFileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntry(fileEntryId);
		
		if(Validator.isNotNull(dlFileEntry)) {
			log.info("Elimnaci\u00c3\u00b3n de indice dl documento " + dlFileEntry.getTitle());
			
			dlFileEntryIndexer.delete(dlFileEntry);
		}
		
		log.info("Eliminacion de documento indexado finzalizada");	
	}

	/**
	 * Removes from the search index the documents of every file entry in the given folder and all
	 * of its descendants. Folders and entries are left in place, and nothing happens unless the
	 * folderId parameter names an existing folder.
	 */
	public static void deleteIndexByFolderId(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		String portletId = (String) actionRequest.getAttribute(WebKeys.PORTLET_ID);
		long groupId =  themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId(); 

		// Traemos un objeto de tipo UploadPortletRequest
		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);

		Map<String, String[]> parameters = new HashMap<>();

		PortletPreferences prop = actionRequest.getPreferences();
		// Obtenemos la informacion de la request
		long folderId = ParamUtil.getLong(actionRequest, "folderId");
		log.info("folderId: " + folderId);

		PortletURL redirectURL = PortletURLFactoryUtil.create(
				PortalUtil.getHttpServletRequest(actionRequest), portletId,
				themeDisplay.getLayout().getPlid(), PortletRequest.RENDER_PHASE);

		redirectURL.setParameter("jspPage", "/html/importadminportlet/view.jsp");
		redirectURL.setParameter("tabs2", "import-documents");
		
 		Indexer dlFileEntryIndexer = IndexerRegistryUtil.getIndexer(DLFileEntry.class);
		ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
		
		DLFolder dlFolder =  DLFolderLocalServiceUtil.fetchDLFolder(folderId);
		
		if(Validator.isNotNull(dlFolder)) {
			List<Long> subfolderIds = new ArrayList();
			
			// getGroupSubfolderIds appends the descendant folder ids into the list; the requested
			// folder is added afterwards, so it is processed last.
			DLFolderLocalServiceUtil.getGroupSubfolderIds(subfolderIds, groupId, folderId);
			
			subfolderIds.add(folderId);
			for(Long subfolderId : subfolderIds) {
				// Each id is fetched again and checked, so an id that no longer resolves to a
				// folder is skipped instead of failing the whole run.
				DLFolder subFolder =  DLFolderLocalServiceUtil.fetchDLFolder(subfolderId);
				if(Validator.isNotNull(subFolder)) {
					
					log.info("Elimnaci\u00c3\u00b3n de indices de documentos de la  carpeta: " + subFolder.getName());
					
					// This overload returns only the entries placed directly in that folder;
					// deeper entries are reached through their own folder ids in the list.
					List<DLFileEntry> dlFileEntries = DLFileEntryLocalServiceUtil.getFileEntries(groupId, subfolderId);
					
					for(DLFileEntry dlFileEntry : dlFileEntries) {
						log.info("Fichero: " + dlFileEntry.getTitle() + " fileEntryId: " + dlFileEntry.getFileEntryId());
						dlFileEntryIndexer.delete(dlFileEntry);
					}
				}
			}
		}
		
		log.info("Eliminacion de documentos indexados finzalizada");	
	}
	
	
	
	
	/**
	 * Reindexes the file entries and folders under the folderId parameter, but only when
	 * scopeGroupIdSelected is absent or 0. Any other value skips all the work and only sets the
	 * render parameter. It works on the current scope group, not on the selected one.
	 */
	public static void reindex(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		String portletId = (String) actionRequest.getAttribute(WebKeys.PORTLET_ID);
		long groupId =  themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId(); 
 
		// Traemos un objeto de tipo UploadPortletRequest
		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);

		Map<String, String[]> parameters = new HashMap<>();

		PortletPreferences prop = actionRequest.getPreferences();
		// Obtenemos la informacion de la request
		long folderId = ParamUtil.getLong(actionRequest, "folderId");
		long scopeGroupIdSelected = ParamUtil.getLong(actionRequest, "scopeGroupIdSelected");
		
		log.debug("folderId: " + folderId);
		log.debug("scopeGroupIdSelected: " + scopeGroupIdSelected);

		PortletURL redirectURL = PortletURLFactoryUtil.create(
				PortalUtil.getHttpServletRequest(actionRequest), portletId,
				themeDisplay.getLayout().getPlid(), PortletRequest.RENDER_PHASE);

		redirectURL.setParameter("jspPage", "/html/importadminportlet/view.jsp");
		redirectURL.setParameter("tabs2", "import-refresh");
		
		Indexer dlFileEntryIndexer = IndexerRegistryUtil.getIndexer(DLFileEntry.class);
		
		Indexer dlFolderIndexer = IndexerRegistryUtil.getIndexer(DLFolder.class);
		
		ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
		
		// Validator.isNull on a long is true for 0, which is what ParamUtil returns when the
		// parameter is missing.
		if(Validator.isNull(scopeGroupIdSelected)) {
			List<Long> subFolders = new ArrayList();
			
			// Collects all descendant ids and then adds the folder itself. With folderId 0,
			// fetchDLFolder finds no folder for it, so only the subfolders are processed.
			DLFolderLocalServiceUtil.getGroupSubfolderIds(subFolders, groupId, folderId);
			
			subFolders.add(folderId);
			
			for(Long dlFolderId : subFolders) {
				
				DLFolder dlFolder =  DLFolderLocalServiceUtil.fetchDLFolder(dlFolderId);
				
				if(Validator.isNotNull(dlFolder)) {
					
					log.debug("Reindexando documentos y carpeta: " + dlFolder.getName());
					
					List<DLFileEntry> dlFileEntries = DLFileEntryLocalServiceUtil.getFileEntries(groupId, dlFolderId);
					
					for(DLFileEntry dlFileEntry : dlFileEntries) {
						log.debug("Fichero: " + dlFileEntry.getTitle() + " fileEntryId: " + dlFileEntry.getFileEntryId());
						// File entries are reindexed before their folder is saved and reindexed.
						dlFileEntryIndexer.reindex(dlFileEntry);
					}
					
					String name = dlFolder.getName();
					String description = dlFolder.getDescription();
					
					long defaultFileEntryTypeId = dlFolder.getDefaultFileEntryTypeId();
					long restrictionType = dlFolder.getRestrictionType();
					long parentFolderId = dlFolder.getParentFolderId();
					
					// Saves the folder with its current parent, name and description through the
					// app service, using the ServiceContext built from this request, before the
					// folder indexer runs.
					DLAppLocalServiceUtil.updateFolder(dlFolderId, parentFolderId, name, description, serviceContext);
	    	    	
					dlFolderIndexer.reindex(dlFolder);
				}
			}
	
		}
	

		log.debug("Documentos y carpetas reindexados");
		
		actionResponse.setRenderParameter("tabs", "tabs-documents");
	}

	/**
	 * Sets or only reports a role's individual permissions on a folder tree and on every file
	 * entry in it. Folders get the dlFolderActionIds actions and file entries get the
	 * dlFileEntryActionIds actions. When the update parameter is false, each resource is only
	 * logged with "[-]", which gives a dry run of what would change.
	 */
	public static void documentsPermissions(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		String portletId = (String) actionRequest.getAttribute(WebKeys.PORTLET_ID);
		long groupId =  themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId(); 
 
		// Traemos un objeto de tipo UploadPortletRequest
		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);

		Map<String, String[]> parameters = new HashMap<>();

		PortletPreferences prop = actionRequest.getPreferences();
		// Obtenemos la informacion de la request
		long folderId = ParamUtil.getLong(actionRequest, "folderId");
		long roleId = ParamUtil.getLong(actionRequest, "roleId");
		
		String[] dlFolderActionIds = ParamUtil.getStringValues(actionRequest, "dlFolderActionIds");
		String[] dlFileEntryActionIds = ParamUtil.getStringValues(actionRequest, "dlFileEntryActionIds");
		
		boolean update = ParamUtil.getBoolean(actionRequest, "update");
		
		log.info("folderId: " + folderId);
		log.info("roleId: " + roleId);
		log.info("dlFolderActionIds: " + StringUtil.merge(dlFolderActionIds));
		log.info("dlFileEntryActionIds: " + StringUtil.merge(dlFileEntryActionIds));
		log.info("update: " + update);
		
		Role role = RoleLocalServiceUtil.fetchRole(roleId);
		// An unknown roleId skips everything; the method still finishes and sets the render
		// parameter.
		if(Validator.isNotNull(role)) {
			List<Long> subFolders = new ArrayList();
			
			DLFolderLocalServiceUtil.getGroupSubfolderIds(subFolders, groupId, folderId);
			
			// Any exception inside the loop, such as getFolder failing for a missing folder, is
			// logged and ends the whole run. Folders handled before the failure keep their new
			// permissions, and later ones are left untouched.
			try {
				subFolders.add(folderId);
				
				for(Long dlFolderId : subFolders) {
					
					// A folder id of 0 has no DLFolder, so no folder permission is set for it. Its
					// file entries are still listed and updated below.
					if(Validator.isNotNull(dlFolderId)) {
						DLFolder dlFolder = DLFolderLocalServiceUtil.getFolder(dlFolderId);
						String className = DLFolder.class.getName();
						String primKey = String.valueOf(dlFolder.getPrimaryKey());
						int scope = ResourceConstants.SCOPE_INDIVIDUAL;
						
						if(update) {
							log.info("dlFolder [UPDATE]: " + dlFolder.getName() + ", folderId: " + dlFolderId);
							// setResourcePermissions assigns the given action ids to the role on
							// this single folder, at SCOPE_INDIVIDUAL with the folder's primary
							// key as the resource key.
							ResourcePermissionLocalServiceUtil.setResourcePermissions(companyId, className, scope, primKey, roleId, dlFolderActionIds);
						}else {
							log.info("dlFolder [-]: " + dlFolder.getName() + ", folderId: " + dlFolderId);
						}
					}

					// Runs for every id, including 0, so entries at the root of the group are
					// covered when folderId is 0.
					List<DLFileEntry> dlFileEntries = DLFileEntryLocalServiceUtil.getFileEntries(groupId, dlFolderId,
							QueryUtil.ALL_POS, QueryUtil.ALL_POS, null);
					
					for(DLFileEntry dlFileEntry : dlFileEntries) {
						log.debug("Fichero: " + dlFileEntry.getTitle() + " fileEntryId: " + dlFileEntry.getFileEntryId());

						String className = DLFileEntry.class.getName();
						String primKey = String.valueOf(dlFileEntry.getPrimaryKey());
						int scope = ResourceConstants.SCOPE_INDIVIDUAL;
						
						if(update) {
							log.info("dlFileEntry [UPDATE]: " + dlFileEntry.getName() + ", folderId: " + dlFolderId);
							ResourcePermissionLocalServiceUtil.setResourcePermissions(companyId, className, scope, primKey, roleId, dlFileEntryActionIds);
						}else {
							log.info("dlFileEntry [-]: " + dlFileEntry.getName() + ", folderId: " + dlFolderId);
						}
					}
				}
			}catch(Exception e) {
				log.error(e);
			}
			
		}
		
		log.debug("Permisos refrescados");
		
		actionResponse.setRenderParameter("tabs", "tabs-documents");
	}
	

	/**
	 * Regenerates previews and thumbnails for image files, either under the folderId parameter and
	 * its descendants or, when it is 0 or missing, for every file entry in the scope group. Files
	 * whose extension is not in the list are skipped. Each image has its stored images for the
	 * current version deleted first and then rebuilt through ImageProcessorUtil.
	 */
	public static void refreshThumbs(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId =  themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId(); 
		
		String [] extensions = {"png","jpg", "jpeg", "gif", "bmp", "apng"};

		long folderId = ParamUtil.getLong(actionRequest, "folderId");
		
		List<DLFileEntry> dlFileEntries = new ArrayList<>();
		
		if(Validator.isNotNull(folderId)) {
			
			List<Long> folderIds = new ArrayList<Long>();
			// The requested folder is added before getGroupSubfolderIds appends its descendants,
			// so its own entries come first in the list.
			folderIds.add(folderId);
			DLFolderLocalServiceUtil.getGroupSubfolderIds(folderIds, groupId, folderId);
			
			for (Long id : folderIds) {
				dlFileEntries.addAll(DLFileEntryLocalServiceUtil.getFileEntries(groupId, id));
			}
		}else {
			dlFileEntries = DLFileEntryLocalServiceUtil.getGroupFileEntries(groupId, QueryUtil.ALL_POS, QueryUtil.ALL_POS);
		}

		if(Validator.isNotNull(dlFileEntries) && dlFileEntries.size()>0) {

			int total = dlFileEntries.size();
			int count = 1;
			log.debug("Regerando los ficheros ("+ total + ") del groupId: " + groupId); 
			
			for(DLFileEntry dlFileEntry : dlFileEntries) {
				// The latest version is looked up outside the try block, so a failure here stops
				// the whole loop, while a failure in deleting or generating only skips that one
				// file.
				long fileVersionId = dlFileEntry.getFileVersion().getFileVersionId();
				FileVersion fileVersion = DLAppLocalServiceUtil.getFileVersion(fileVersionId);
				try {
					// The extension is lower-cased before the lookup, so "JPG" matches "jpg".
					if(ArrayUtil.contains(extensions, StringUtil.toLowerCase(dlFileEntry.getExtension()))) {
						log.debug("Regerando fichero : " + dlFileEntry.getTitle() + " ("+ count + " de " + total +")");
						// Deleting before generating means that what is stored afterwards for this
						// version is only what generateImages writes.
						deleteFiles(fileVersion, ImageProcessorUtil.getThumbnailType(fileVersion));
						ImageProcessorUtil.generateImages(null, fileVersion);
					}
					
				}catch(Exception e) {
					e.printStackTrace();
				}
				
				count++;
			}
			
			log.debug("FIN :: Regeneraci\u00ef\u00bf\u00bdn de ficheros: ");
		}
		
		actionResponse.setRenderParameter("tabs", "tabs-documents");
	}
	
	/**
	 * Entry-level variant: a fileVersionId of -1 makes the path builder leave out the version
	 * segment, so only the unversioned preview and thumbnail directories are targeted.
	 */
	private static void deleteFiles(FileEntry fileEntry, String thumbnailType) {
		deleteFiles(
			fileEntry.getCompanyId(), fileEntry.getGroupId(), fileEntry.getFileEntryId(), -1, thumbnailType);
	}

	private static void deleteFiles(FileVersion fileVersion, String thumbnailType) {
		deleteFiles(
			fileVersion.getCompanyId(), fileVersion.getGroupId(), fileVersion.getFileEntryId(),
			fileVersion.getFileVersionId(), thumbnailType);
	}
	
	/**
	 * Deletes the preview directory, then the thumbnail directories, for one file entry or one
	 * version. Each block swallows its own exception, so a missing preview directory does not stop
	 * the thumbnail deletion.
	 */
	private static void deleteFiles(
		long companyId, long groupId, long fileEntryId, long fileVersionId,
		String thumbnailType) {

		try {
			DLStoreUtil.deleteDirectory(
				companyId, REPOSITORY_ID,
				getPathSegment(groupId, fileEntryId, fileVersionId, true));
		}
		catch (Exception e) {
		}

		try {
			String dirName = getPathSegment(
				groupId, fileEntryId, fileVersionId, false);

			// Versioned thumbnails are removed under three names: the base path with "-1." and
			// "-2." plus the thumbnail type, then the base path with "." plus the type. For
			// example, if the type were "jpg" and the base path "P", the names "P-1.jpg",
			// "P-2.jpg" and "P.jpg" are removed.
			if (fileVersionId > 0) {
				DLStoreUtil.deleteDirectory(companyId, REPOSITORY_ID, dirName + "-1." + thumbnailType);
				DLStoreUtil.deleteDirectory(companyId, REPOSITORY_ID, dirName + "-2." + thumbnailType);
				
				dirName = dirName.concat(".");
				dirName = dirName.concat(thumbnailType);
			}

			DLStoreUtil.deleteDirectory(companyId, REPOSITORY_ID, dirName);
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Convenience form that takes the group, entry and version ids from a FileVersion.
	 */
	private static String getPathSegment(
		FileVersion fileVersion, boolean preview) {

		return getPathSegment(
			fileVersion.getGroupId(), fileVersion.getFileEntryId(),
			fileVersion.getFileVersionId(), preview);
	}
	
	/**
	 * Builds a store path of the form prefix, groupId, the divided path of fileEntryId, and then
	 * "/" and fileVersionId when fileVersionId is positive. For example, group 20, version 7 and
	 * preview false give "document_thumbnail/20", then the divided entry path, then "/7".
	 */
	private static String getPathSegment(
		long groupId, long fileEntryId, long fileVersionId, boolean preview) {

		StringBundler sb = null;

		// The StringBundler capacity matches the number of appends: 5 with the version segment and
		// 3 without it.
		if (fileVersionId > 0) {
			sb = new StringBundler(5);
		}
		else {
			sb = new StringBundler(3);
		}

		if (preview) {
			sb.append(PREVIEW_PATH);
		}
		else {
			sb.append(THUMBNAIL_PATH);
		}

		sb.append(groupId);

		sb.append(DLUtil.getDividedPath(fileEntryId));

		if (fileVersionId > 0) {
			sb.append(StringPool.SLASH);
			sb.append(fileVersionId);
		}

		return sb.toString();
	}
	
	/**
	 * Formats a byte count with 1024-based units and at most one decimal place. The unit index is
	 * floor(log10(size) / log10(1024)); for 1536 that is floor(1.06) = 1, and 1536 / 1024 = 1.5
	 * gives "1.5 kB". Values of 0 or below return "0".
	 */
	private static String readableFileSize(long size) {
	    if(size <= 0) return "0";
	    final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
	    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

}
