/*
 * Admin actions that keep the search index in step with the database, driven by the "entities"
 * request parameter. One path rebuilds index documents: each reindex helper loads every row of one
 * entity type through its local service, keeps the rows of the current company, and passes each
 * row to that type's registered indexer. The other path finds stale documents: it searches the
 * index for file entries or folders in the current company and scope group, looks up each hit's
 * primary key in the database, and deletes the document when the row is gone, but only when the
 * "update" flag is set. Each helper catches SearchException itself, so a search failure in one
 * entity type does not stop the next one.
 */
package as.asac.asacutils.utils;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.search.Document;
import com.liferay.portal.kernel.search.Hits;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.search.SearchContext;
import com.liferay.portal.kernel.search.SearchContextFactory;
import com.liferay.portal.kernel.search.SearchException;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.OrganizationLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ObjectUtils;

/**
 * 
 * Util class. Store reusable methods
 * 
 * Clase de utilidades. Almacena métodos que se pueden reutilizar
 */
public class IndexerUtils {
	
	/**
	 * Shared logger: entry points log at debug, per-entity progress at info, and caught search
	 * errors at error.
	 */
	private static Log log = LogFactoryUtil.getLog(IndexerUtils.class);
	
    /***
     * delete all non-existent indexes
     * 
     * elimina todos los índices que no existen
     * 
     * @param actionRequest
     * @param actionResponse
     */
    public static void deleteBrokenIndex(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {
    	// Cleanup of orphaned index documents. The scope group of the current page bounds the
    	// search, and the "update" request flag decides whether orphans are only logged or removed
    	// from the index.
    	log.debug("deleteBrokenIndex");
    	
    	/* Datos del host y del usuario */
    	ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        // The scope group id is wrapped below into a one-element group array, so the cleanup
        // searches this group's documents rather than the whole company.
        long scopeGroupId = themeDisplay.getScopeGroupId();
        long companyId = themeDisplay.getCompanyId();
        long userId = themeDisplay.getUserId();
        Locale locale = themeDisplay.getLocale();
        
        /* Configuracion local y de generacion de fechas */
        Locale defaultLocale = PortalUtil.getSiteDefaultLocale(scopeGroupId);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss", defaultLocale);
        dateFormat.setTimeZone(themeDisplay.getTimeZone());
        
        // SearchContextFactory builds its search context from a servlet request, so the portlet
        // request is unwrapped here and handed to the cleanup helpers.
        HttpServletRequest httpServletRequest = PortalUtil.getHttpServletRequest(actionRequest);
        String[] entities = ParamUtil.getStringValues(actionRequest, "entities");
        // A missing or false flag makes the run a dry run that only logs what it would delete;
        // true lets the helpers call indexer.delete.
        boolean update = ParamUtil.getBoolean(actionRequest, "update");
        log.info("entities: " + StringUtil.merge(entities));
		
		// Entities are handled in the order submitted. A value with no case still writes the start
		// and end log lines but does nothing else, and an empty array skips the loop.
		for(String entity : entities) {
			log.info("Eliminando indices rotos [INICIO]: " + LanguageUtil.get(locale, entity));
			
			switch (entity) {
			// "all" runs the folder pass and then the file pass, each with its own search.
			case "all":
				deleteBrokenIndexFolders(companyId, new long[] {scopeGroupId}, update, httpServletRequest);
				deleteBrokenIndexFiles(companyId, new long[] {scopeGroupId}, update, httpServletRequest);
				break;
			case "folders":
				deleteBrokenIndexFolders(companyId, new long[] {scopeGroupId}, update, httpServletRequest);
				break;
			case "files":
				deleteBrokenIndexFiles(companyId, new long[] {scopeGroupId}, update, httpServletRequest);
				break;
			}
			
			log.info("Eliminando indices rotos [FIN]: " + LanguageUtil.get(locale, entity));
			
		}

    }
	
	/**
	 * Rebuild all indexes for selected entities
	 * 
	 * Reconstruye todos los índices para las entidades seleccionadas
	 * 
	 * @param actionRequest
     * @param actionResponse
	 * @throws PortalException
	 * @throws SystemException
	 */
	public static void reindex(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {
		// Rebuilds index documents for the current company. Each selected entity string maps to
		// one helper, and "all" maps to ten of them.
		log.debug("reindex");
		
		/* Datos del host y del usuario */
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
	    long scopeGroupId = themeDisplay.getScopeGroupId();
	    long companyId = themeDisplay.getCompanyId();
	    long userId = themeDisplay.getUserId();
	    Locale locale = themeDisplay.getLocale();
	    
	    /* Configuracion local y de generacion de fechas */
	    Locale defaultLocale = PortalUtil.getSiteDefaultLocale(scopeGroupId);
	    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss", defaultLocale);
	    dateFormat.setTimeZone(themeDisplay.getTimeZone());
	    
	    /* Contexto del servicio. Identifica el tipo de bean a usar */
	    ServiceContext serviceContext = ServiceContextFactory.getInstance(JournalArticle.class.getName(), actionRequest);
		serviceContext.setAddGuestPermissions(true);
		
		String[] entities = ParamUtil.getStringValues(actionRequest, "entities");
		log.info("entities: " + StringUtil.merge(entities));
		
		for(String entity : entities) {
			log.info("Reindexando [INICIO]: " + LanguageUtil.get(locale, entity));
			
			// Values without a case fall through the switch silently; only the surrounding log
			// lines show that they were received.
			switch (entity) {
			// Fixed order for "all": organizations, users, categories, tags, structures,
			// templates, folders, files, articles, then calendar bookings.
			case "all":
				reindexOrganizations(companyId);
				reindexUsers(companyId);
				reindexCategories(companyId);
				reindexTags(companyId);
				reindexStructures(companyId);
				reindexTemplates(companyId);
				reindexFolders(companyId);
				reindexFiles(companyId);
				reindexArticles(companyId);
				reindexEvents(companyId);
				break;
			case "organizations":
				reindexOrganizations(companyId);
				break;
			case "users":
				reindexUsers(companyId);
				break;
			case "structures":
				reindexStructures(companyId);
				break;
			case "templates":
				reindexTemplates(companyId);
				break;
			case "categories":
				reindexCategories(companyId);
				break;
			case "tags":
				reindexTags(companyId);
				break;
			case "folders":
				reindexFolders(companyId);
				break;
			case "files":
				reindexFiles(companyId);
				break;
			case "articles":
				reindexArticles(companyId);
				break;
			case "events":
				reindexEvents(companyId);
				break;
			}

			log.info("Reindexando [FIN]" + LanguageUtil.get(locale, entity));
		}

	}
	
	/**
	 * Rebuild indexes of groups
	 * 
	 * Reconstruye los índices de los grupos
	 * 
	 * @param companyId
	 */
	private static void reindexGroups(long companyId) {
		// Loads every group of every company in one unpaged call (ALL_POS as both start and end)
		// and filters by company in memory. Both ids are boxed to Long, so ObjectUtils.equals
		// compares values: with companyId 20116, a group of company 20116 is reindexed and one of
		// company 20099 is skipped.
		try {
			Indexer indexer = IndexerRegistryUtil.getIndexer(Group.class);
			List<Group> groups = GroupLocalServiceUtil.getGroups(QueryUtil.ALL_POS, QueryUtil.ALL_POS);
			
			for(Group result : groups) {
				if(ObjectUtils.equals(result.getCompanyId(), companyId)) {
					indexer.reindex(result);
				}
			}
		} catch (SearchException e) {
			// A SearchException from one reindex call ends this loop, so rows after the failing
			// one are not reindexed. The error is logged and not rethrown.
			log.error(e);
		}

	}
	
	/**
	 * Rebuild indexes of organizations
	 * 
	 * Reconstruye los índices de las organizaciones
	 * 
	 * @param companyId
	 */
	private static void reindexOrganizations(long companyId) {
		// Same load-all-then-filter pattern as for groups. Rows of other companies are fetched but
		// skipped, so the cost grows with the whole table and not just the current company.
		try {
			Indexer indexer = IndexerRegistryUtil.getIndexer(Organization.class);
			List<Organization> organizations = OrganizationLocalServiceUtil.getOrganizations(QueryUtil.ALL_POS, QueryUtil.ALL_POS);
			
			for(Organization result : organizations) {
				if(ObjectUtils.equals(result.getCompanyId(), companyId)) {
					indexer.reindex(result);
				}
			}
		} catch (SearchException e) {
			log.error(e);
		}

	}
	
	/**
	 * Rebuild indexes of users
	 * 
	 * Reconstruye los índices de los usuarios
	 * 
	 * @param companyId
	 */
	private static void reindexUsers(long companyId) {
		// The whole user table is read into one list first, then the users are reindexed one at a
		// time through the User indexer.
		try {
			Indexer indexer = IndexerRegistryUtil.getIndexer(User.class);
			List<User> users = UserLocalServiceUtil.getUsers(QueryUtil.ALL_POS, QueryUtil.ALL_POS);
			
			for(User result : users) {
				if(ObjectUtils.equals(result.getCompanyId(), companyId)) {
					indexer.reindex(result);
				}
			}
		} catch (SearchException e) {
			log.error(e);
		}
	}
	
	/**
	 * Rebuild indexes of layouts
	 * 
	 * Reconstruye los índices de las paginas
	 * 
	 * @param companyId
	 */
	private static void reindexLayouts(long companyId) {
		// Pages are filtered the same way. The list holds every layout of every site before the
		// company check.
		try {
			Indexer indexer = IndexerRegistryUtil.getIndexer(Layout.class);
			List<Layout> layouts = LayoutLocalServiceUtil.getLayouts(QueryUtil.ALL_POS, QueryUtil.ALL_POS);
			
			for(Layout result : layouts) {
				if(ObjectUtils.equals(result.getCompanyId(), companyId)) {
					indexer.reindex(result);
				}
			}
		} catch (SearchException e) {
			log.error(e);
		}
	}
	
	/**
	 * Rebuild indexes of structures
	 * 
	 * Reconstruye los índices de las estructuras
	 * 
	 * @param companyId
	 */
	private static void reindexStructures(long companyId) {
		// Web content structures, and the templates below, are matched to the company by their own
		// companyId before indexing.
		try {
			Indexer indexer = IndexerRegistryUtil.getIndexer(DDMStructure.class);
			List<DDMStructure> structures = DDMStructureLocalServiceUtil.getDDMStructures(QueryUtil.ALL_POS, QueryUtil.ALL_POS);
			
			for(DDMStructure result : structures) {
				if(ObjectUtils.equals(result.getCompanyId(), companyId)) {
					indexer.reindex(result);
				}
			}
		} catch (SearchException e) {
			log.error(e);
		}

	}
	
	/**
	 * Rebuild indexes of templates
	 * 
	 * Reconstruye los índices de las plantillas
	 * 
	 * @param companyId
	 */
	private static void reindexTemplates(long companyId) {
		try {
			Indexer indexer = IndexerRegistryUtil.getIndexer(DDMTemplate.class);
			List<DDMTemplate> templates = DDMTemplateLocalServiceUtil.getDDMTemplates(QueryUtil.ALL_POS, QueryUtil.ALL_POS);
			
			for(DDMTemplate result : templates) {
				if(ObjectUtils.equals(result.getCompanyId(), companyId)) {
					indexer.reindex(result);
				}
			}
		} catch (SearchException e) {
			log.error(e);
		}

	}
	
	/**
	 * Rebuild indexes of categories
	 * 
	 * Reconstruye los índices de las categorías
	 * 
	 * @param companyId
	 */
	private static void reindexCategories(long companyId) {
		try {
			Indexer indexer = IndexerRegistryUtil.getIndexer(AssetCategory.class);
			List<AssetCategory> categories = AssetCategoryLocalServiceUtil.getAssetCategories(QueryUtil.ALL_POS, QueryUtil.ALL_POS);
			
			for(AssetCategory result : categories) {
				if(ObjectUtils.equals(result.getCompanyId(), companyId)) {
					indexer.reindex(result);
				}
			}
		} catch (SearchException e) {
			log.error(e);
		}

	}
	
	/**
	 * Rebuild indexes of tags
	 * 
	 * Reconstruye los índices de las etiquetas
	 * 
	 * @param companyId
	 */
	private static void reindexTags(long companyId) {
		try {
			Indexer indexer = IndexerRegistryUtil.getIndexer(AssetTag.class);
			List<AssetTag> tags = AssetTagLocalServiceUtil.getAssetTags(QueryUtil.ALL_POS, QueryUtil.ALL_POS);
			
			for(AssetTag result : tags) {
				if(ObjectUtils.equals(result.getCompanyId(), companyId)) {
					indexer.reindex(result);
				}
			}
		} catch (SearchException e) {
			log.error(e);
		}

	}
	
	/**
	 * Rebuild indexes of folders
	 * 
	 * Reconstruye los índices de las carpetas
	 * 
	 * @param companyId
	 */
	private static void reindexFolders(long companyId) {
		try {
			Indexer indexer = IndexerRegistryUtil.getIndexer(DLFolder.class);
			List<DLFolder> folders = DLFolderLocalServiceUtil.getDLFolders(QueryUtil.ALL_POS, QueryUtil.ALL_POS);
			
			for(DLFolder result : folders) {
				if(ObjectUtils.equals(result.getCompanyId(), companyId)) {
					indexer.reindex(result);
				}
			}
		} catch (SearchException e) {
			log.error(e);
		}
	}
	
	/**
	 * Rebuild indexes of files
	 * 
	 * Reconstruye los índices de los archivos
	 * 
	 * @param companyId
	 */
	private static void reindexFiles(long companyId) {
		try {
			Indexer indexer = IndexerRegistryUtil.getIndexer(DLFileEntry.class);
			List<DLFileEntry> files = DLFileEntryLocalServiceUtil.getFileEntries(QueryUtil.ALL_POS, QueryUtil.ALL_POS);
			
			for(DLFileEntry result : files) {
				if(ObjectUtils.equals(result.getCompanyId(), companyId)) {
					indexer.reindex(result);
				}
			}
		} catch (SearchException e) {
			log.error(e);
		}

	}
	
	/**
	 * Rebuild indexes of articles
	 * 
	 * Reconstruye los índices de los artículos
	 * 
	 * @param companyId
	 */
	private static void reindexArticles(long companyId) {
		// Each stored article version is its own row, so an article with several versions reaches
		// the indexer once per version.
		try {
			Indexer indexer = IndexerRegistryUtil.getIndexer(JournalArticle.class);
			List<JournalArticle> articles = JournalArticleLocalServiceUtil.getJournalArticles(QueryUtil.ALL_POS, QueryUtil.ALL_POS);
			
			for(JournalArticle result : articles) {
				if(ObjectUtils.equals(result.getCompanyId(), companyId)) {
					indexer.reindex(result);
				}
			}
		} catch (SearchException e) {
			log.error(e);
		}
	}
	
	/**
	 * Rebuild indexes of events
	 * 
	 * Reconstruye los índices de los eventos
	 * 
	 * @param companyId
	 */
	private static void reindexEvents(long companyId) {
		// The "events" entity maps to calendar bookings, which are reindexed through the
		// CalendarBooking indexer.
		try {
			Indexer indexer = IndexerRegistryUtil.getIndexer(CalendarBooking.class);
			List<CalendarBooking> bookings = CalendarBookingLocalServiceUtil.getCalendarBookings(QueryUtil.ALL_POS, QueryUtil.ALL_POS);
			
			for(CalendarBooking result : bookings) {
				if(ObjectUtils.equals(result.getCompanyId(), companyId)) {
					indexer.reindex(result);
				}
			}
		} catch (SearchException e) {
			log.error(e);
		}

	}
	
	/**
	 * Delete broken indexes of files
	 * 
	 * Eliminar los índices rotos de los archivos
	 * 
	 * @param companyId
	 * @param groupIds
	 * @param update
	 * @param httpServletRequest
	 */
	private static void deleteBrokenIndexFiles(long companyId, long[] groupIds, boolean update, HttpServletRequest httpServletRequest) {
		// The search is narrowed to the company, the given groups and the DLFileEntry class name.
		// Each hit's entryClassPK is then checked with fetchDLFileEntry, which returns null
		// instead of throwing when the row is missing.
		try {
			
			SearchContext searchContext = SearchContextFactory.getInstance(httpServletRequest);
			searchContext.setCompanyId(companyId);
			searchContext.setGroupIds(groupIds);
			searchContext.setEntryClassNames(new String[] {DLFileEntry.class.getName()});
			
			Indexer<DLFileEntry> indexer = IndexerRegistryUtil.getIndexer(DLFileEntry.class);
			
			Hits hits = indexer.search(searchContext);
			
			log.info("Eliminando Ã­ndices <DLFileEntry>: " + hits.getLength());
			
			for(Document document : hits.getDocs()) {
				// entryClassPK is stored as text in the document; GetterUtil.getLong turns it into
				// a long and yields 0 when it is absent or not numeric.
				long entryClassPK = GetterUtil.getLong(document.get("entryClassPK"));
				DLFileEntry entry = DLFileEntryLocalServiceUtil.fetchDLFileEntry(entryClassPK);
				// A null fetch marks an orphan, for example a hit with entryClassPK 35012 whose
				// file row no longer exists. Orphans are always logged but deleted only when
				// update is true.
				if(Validator.isNull(entry)) {
					log.info("Eliminando Ã­ndice <DLFileEntry>: " + entryClassPK);
					if(update) {
						// The document is removed by the hit's own UID rather than by primary key.
						indexer.delete(companyId, document.getUID());
					}
				}
			}
		} catch (SearchException e) {
			// A search failure is logged and ends this pass; any hits not yet visited stay
			// untouched.
			log.error(e);
		}
	}
	
	/**
	 * Delete broken indexes of folders
	 * 
	 * Eliminar los índices rotos de las carpetas
	 * 
	 * @param companyId
	 * @param groupIds
	 * @param update
	 * @param httpServletRequest
	 */
	private static void deleteBrokenIndexFolders(long companyId, long[] groupIds, boolean update, HttpServletRequest httpServletRequest) {
		try {
			
			// Mirrors the file-entry cleanup for DLFolder documents, with fetchDLFolder as the
			// existence check.
			SearchContext searchContext = SearchContextFactory.getInstance(httpServletRequest);
			searchContext.setCompanyId(companyId);
			searchContext.setGroupIds(groupIds);
			searchContext.setEntryClassNames(new String[] {DLFolder.class.getName()});
			
			Indexer<DLFolder> indexer = IndexerRegistryUtil.getIndexer(DLFolder.class);
			
			Hits hits = indexer.search(searchContext);
			
			log.info("Eliminando Ã­ndices <DLFolder>: " + hits.getLength());
			
			for(Document document : hits.getDocs()) {
				long entryClassPK = GetterUtil.getLong(document.get("entryClassPK"));
				DLFolder entry = DLFolderLocalServiceUtil.fetchDLFolder(entryClassPK);
				if(Validator.isNull(entry)) {
					log.info("Eliminando Ã­ndice <DLFolder>: " + entryClassPK);
					if(update) {
						// As for files, only the orphan's own index document is deleted, and only
						// when update is true.
						indexer.delete(companyId, document.getUID());
					}
				}
			}
		} catch (SearchException e) {
			log.error(e);
		}
	}
	
}
