/*
 * Bulk maintenance actions for web content articles in the request's scope group. Each public
 * method reads the ThemeDisplay and its own request parameters from an ActionRequest. It picks
 * articles by article id, structure key or structure id, or by an asset query over categories and
 * tags, then logs them or changes them. Many of the changing actions write only when the "update"
 * parameter is true, so a call without it just logs what it would touch; the expiration,
 * permission, duplicate and sample-content actions write at once. No state is shared beyond the
 * static logger. The search action returns its matches through the "articles" request attribute.
 */
package as.asac.asacutils.utils;

import com.liferay.asset.display.page.constants.AssetDisplayPageConstants;
import com.liferay.asset.display.page.model.AssetDisplayPageEntry;
import com.liferay.asset.display.page.service.AssetDisplayPageEntryLocalServiceUtil;
import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetEntryServiceUtil;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.asset.kernel.service.persistence.AssetEntryQuery;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLinkLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.friendly.url.service.FriendlyURLEntryLocalServiceUtil;
import com.liferay.journal.constants.JournalFolderConstants;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.FriendlyURLNormalizerUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HttpUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

import org.apache.commons.lang.ObjectUtils;

/**
 * Stateless holder of static action handlers. The only field is the logger. The private
 * updateArticlesDefaultTemplate overload is called only by the public method of the same name.
 */
public class JournalUtils {

	/**
	 * Info level records progress and the parameters each action received; debug level dumps
	 * article content and per-item details, so turning debug on can log whole article bodies.
	 */
	private static Log _log = LogFactoryUtil.getLog(JournalUtils.class);

	/**
	 * Gives every article that matches a structure and a set of categories a specific display
	 * page: the layout named by "plid". Articles are found by asset query and written only when
	 * "update" is true and the layout exists; otherwise each one is just logged.
	 */
	public static void updateArticlesDisplayPage(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {
		
		_log.info("updateArticlesDisplayPage");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		String portletId = (String) actionRequest.getAttribute(WebKeys.PORTLET_ID);

		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long userId = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
		TimeZone timeZone = themeDisplay.getTimeZone();
		DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat("yyyy-MM-dd", locale, timeZone);

		// An empty ServiceContext, not built from the request, is what the new display page
		// entries are created with below.
		ServiceContext serviceContext = new ServiceContext();

		// The article class name id is the key, with group and resourcePrimKey, under which
		// display page entries are looked up and added.
		long classNameId = ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class);

		// The structure id is passed as the asset class type id, which limits the asset query to
		// articles of that structure.
		long structureId = ParamUtil.getLong(actionRequest, "structureId");
		long[] assetCategoryIds = ParamUtil.getLongValues(actionRequest, "assetCategoryIds");

		// With "update" false the method is a dry run: it logs each selected article with "[-]"
		// and writes nothing.
		boolean update = ParamUtil.getBoolean(actionRequest, "update");
		
		long plid = ParamUtil.getLong(actionRequest, "plid");

		_log.info("INICIO");
		_log.info("structureId: " + structureId);
		_log.info("update: " + update);
		_log.info("assetCategoryIds: " + StringUtil.merge(assetCategoryIds));
		_log.info("plid: " + plid);
		
		// fetchLayout yields null when no page has this plid, for example when the parameter is
		// missing and plid is 0. In that case layoutUuid stays blank and no article is touched.
		Layout layout = LayoutLocalServiceUtil.fetchLayout(plid);

		List<JournalArticle> journalArticles = new ArrayList<JournalArticle>();

		// Vocabularies of the scope site and of the global company group both count, so category
		// pickers for either can send values.
		List<AssetVocabulary> vocabularies = new ArrayList<AssetVocabulary>();
		vocabularies.addAll(AssetVocabularyLocalServiceUtil.getGroupVocabularies(themeDisplay.getScopeGroupId()));
		vocabularies.addAll(AssetVocabularyLocalServiceUtil.getGroupVocabularies(themeDisplay.getCompanyGroupId()));

		for (AssetVocabulary assetVocabulary : vocabularies) {
			// Category ids from the per-vocabulary fields "assetCategoryIds_<vocabularyId>" are
			// appended to the plain "assetCategoryIds" values. Example: assetCategoryIds=5 and
			// assetCategoryIds_301=11,12 give [5, 11, 12].
			assetCategoryIds = ArrayUtil.append(assetCategoryIds, GetterUtil.getLongValues(ParamUtil.getParameterValues(actionRequest, "assetCategoryIds_" + assetVocabulary.getVocabularyId())));
		}
		
		AssetEntryQuery assetEntryQuery = new AssetEntryQuery();
		assetEntryQuery.setGroupIds(new long[] { scopeGroupId });
		assetEntryQuery.setClassName(JournalArticle.class.getName());
		assetEntryQuery.setClassTypeIds(new long[] { structureId });
		// setAllCategoryIds makes the query an AND: an entry must carry every listed category, so
		// adding ids narrows the result.
		assetEntryQuery.setAllCategoryIds(assetCategoryIds);

		List<AssetEntry> assetEntries = AssetEntryServiceUtil.getEntries(assetEntryQuery);
		
		for (AssetEntry assetEntry : assetEntries) {

			// For an article's asset entry, classPK is the article's resourcePrimKey, so this
			// fetches the newest version of each matched article. Entries with no article left
			// behind are skipped.
			JournalArticle journalArticleLatest = JournalArticleLocalServiceUtil.fetchLatestArticle(assetEntry.getClassPK());

			if (Validator.isNotNull(journalArticleLatest)) {
				journalArticles.add(journalArticleLatest);
			}
		}
		
		// A blank layoutUuid fails the isNotNull check below, so without a layout the whole write
		// loop is skipped.
		String layoutUuid = StringPool.BLANK;
		if (Validator.isNotNull(layout)) {
			layoutUuid = layout.getUuid();
		}
		

		_log.info("assetCategoryIds: " + StringUtil.merge(assetCategoryIds));
		_log.info("assetEntries: " + assetEntries.size());
		_log.info("layoutUuid: " + layoutUuid);
		
		if (Validator.isNotNull(layoutUuid)) {
			for (JournalArticle journalArticle : journalArticles) {
	
				// Three records are pointed at the layout, in this order: the asset entry, the
				// article row, and the asset display page entry.
				if (update) {
					_log.info("journalArticle [UPDATE] {urlTitle: " + journalArticle.getUrlTitle() + "}");
					
					// The asset entry is keyed by resourcePrimKey, which every version of the
					// article shares, so one entry serves all versions.
					AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), journalArticle.getResourcePrimKey());
					assetEntry.setLayoutUuid(layoutUuid);
					AssetEntryLocalServiceUtil.updateAssetEntry(assetEntry);
					
					journalArticle.setLayoutUuid(layoutUuid);
					JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
		
					// An existing display page entry for this article decides between adding a new
					// one and updating the old one.
					AssetDisplayPageEntry assetDisplayPageEntry = AssetDisplayPageEntryLocalServiceUtil.fetchAssetDisplayPageEntry(journalArticle.getGroupId(), classNameId, journalArticle.getResourcePrimKey());
		
					if (Validator.isNull(layoutUuid)) {
						//delete
						if (Validator.isNotNull(assetDisplayPageEntry)) {
							AssetDisplayPageEntryLocalServiceUtil.deleteAssetDisplayPageEntry(journalArticle.getGroupId(), classNameId, journalArticle.getResourcePrimKey());
						}
						
					} else {
		
						// When no entry exists yet, one is added as TYPE_SPECIFIC with template id
						// 0, so the article shows on the specific page held in its layoutUuid
						// rather than on a display page template.
						if (Validator.isNull(assetDisplayPageEntry)) {
		
							long layoutPageTemplateEntryId = 0;
							// tipo de pagina de visualizacion especifica
							int assetDisplayPageType = AssetDisplayPageConstants.TYPE_SPECIFIC;
		
							// add
							AssetDisplayPageEntryLocalServiceUtil.addAssetDisplayPageEntry(userId, journalArticle.getGroupId(), classNameId, journalArticle.getResourcePrimKey(), layoutPageTemplateEntryId, assetDisplayPageType, serviceContext);
							
						} else {
		
							// An existing entry keeps its id but is reset to TYPE_SPECIFIC with
							// template id 0, which replaces any display page template it pointed
							// to before.
							long layoutPageTemplateEntryId = 0;
							// tipo de pagina de visualizacion especifica
							int assetDisplayPageType = AssetDisplayPageConstants.TYPE_SPECIFIC;
		
							// update
							AssetDisplayPageEntryLocalServiceUtil.updateAssetDisplayPageEntry(assetDisplayPageEntry.getAssetDisplayPageEntryId(), layoutPageTemplateEntryId, assetDisplayPageType);
						}
					}
				
				} else {
					_log.info("journalArticle [-] {urlTitle: " + journalArticle.getUrlTitle() + "}");
				}
			}
		}
		
		_log.info("FIN");
	}

	/**
	 * Read-only report. For each structure used by articles in the scope group, it logs the set of
	 * categories those articles carry, grouped by vocabulary. The "showVocabularies" and
	 * "showCategories" flags decide which lines besides the structure name are logged.
	 */
	public static void chechkArticlesCategories(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		String portletId = (String) actionRequest.getAttribute(WebKeys.PORTLET_ID);

		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long userId = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
		TimeZone timeZone = themeDisplay.getTimeZone();
		DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat("yyyy-MM-dd", locale, timeZone);
		ServiceContext serviceContext = new ServiceContext();

		String ddmStructureKey = ParamUtil.getString(actionRequest, "structureKey");

		boolean update = ParamUtil.getBoolean(actionRequest, "update");
		boolean showVocabularies = ParamUtil.getBoolean(actionRequest, "showVocabularies");
		boolean showCategories = ParamUtil.getBoolean(actionRequest, "showCategories");

		// Maps each structure to the union of categories its articles use. A structure whose
		// articles carry no category never gets a key, so it is absent from the report.
		Map<DDMStructure, Set<AssetCategory>> articlesCategoriesMap = new HashMap<DDMStructure, Set<AssetCategory>>();

		List<JournalArticle> journalArticles = Collections.emptyList();

		// A non-blank "structureKey" limits the scan to that structure's articles; otherwise all
		// articles of the scope group are read.
		if (Validator.isNotNull(ddmStructureKey)) {
			journalArticles = JournalArticleLocalServiceUtil.getStructureArticles(scopeGroupId, ddmStructureKey);
		}
		else {
			journalArticles = JournalArticleLocalServiceUtil.getArticles(scopeGroupId);
		}

		for (JournalArticle journalArticle : journalArticles) {

			DDMStructure ddmStructure = journalArticle.getDDMStructure();

			// The asset entry is shared by all versions of an article, so each version adds the
			// same categories again. The HashSet absorbs the repeats.
			AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), journalArticle.getResourcePrimKey());

			if (Validator.isNotNull(assetEntry)) {
				
				List<AssetCategory> assetCategories = assetEntry.getCategories();

				String[] categoryNames = new String[0];

				for (AssetCategory assetCategory : assetCategories) {
					categoryNames = ArrayUtil.append(categoryNames, assetCategory.getTitle(locale));
				}

				// The set already stored for the structure is reused so categories accumulate
				// across its articles. A new empty set is only stored once it gains a category.
				Set<AssetCategory> assetCategoriesMap = articlesCategoriesMap.containsKey(ddmStructure) ? articlesCategoriesMap.get(ddmStructure) : new HashSet<AssetCategory>();

				if (Validator.isNotNull(assetCategories) && !assetCategories.isEmpty()) {
					assetCategoriesMap.addAll(assetCategories);
					articlesCategoriesMap.put(ddmStructure, assetCategoriesMap);
				}
			}
		}

		for (Map.Entry<DDMStructure, Set<AssetCategory>> entry : articlesCategoriesMap.entrySet()) {

			Map<AssetVocabulary, Set<AssetCategory>> vocabularyCategoriesMap = new HashMap<AssetVocabulary, Set<AssetCategory>>();

			DDMStructure ddmStructure = entry.getKey();
			Set<AssetCategory> assetCategories = entry.getValue();

			// Second pass: within one structure, categories are regrouped by the vocabulary they
			// belong to, so the log lists them vocabulary by vocabulary.
			for (AssetCategory assetCategory : assetCategories) {

				AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchAssetVocabulary(assetCategory.getVocabularyId());

				// pongo las categorias en un mapa con su vocabulario como clave
				if (vocabularyCategoriesMap.containsKey(assetVocabulary)) {
					Set<AssetCategory> cats = vocabularyCategoriesMap.get(assetVocabulary);
					cats.add(assetCategory);
					vocabularyCategoriesMap.put(assetVocabulary, cats);
				} else {
					Set<AssetCategory> cats = new HashSet<AssetCategory>();
					cats.add(assetCategory);
					vocabularyCategoriesMap.put(assetVocabulary, cats);
				}
			}

			// One header line per structure. Both flags false leaves only these lines in the log.
			_log.info("DDMStructure: " + ddmStructure.getName(locale));
			
			for (Map.Entry<AssetVocabulary, Set<AssetCategory>> vocabularyCategoriesMapEntry : vocabularyCategoriesMap.entrySet()) {

				AssetVocabulary assetVocabulary = vocabularyCategoriesMapEntry.getKey();
				Set<AssetCategory> cats = vocabularyCategoriesMapEntry.getValue();

				if (showVocabularies) {
					_log.info("VocabularyId: " + assetVocabulary.getVocabularyId() + ", name: " + assetVocabulary.getName() + ", title: " + assetVocabulary.getTitle(locale));
				}

				if (showCategories) {
					for (AssetCategory cat : cats) {
						_log.info("CategoryId: " + cat.getCategoryId() + ", name: " + cat.getName() + ", title: " + cat.getTitle(locale));
					}
				}
			}
		}
	}

	/**
	 * Strips script blocks from article content. Articles are chosen by "articleId" first, then
	 * "structureKey", then every article in the scope group. The cleaned content is written back
	 * only when "update" is true.
	 */
	public static void cleanScriptsFromJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		String portletId = (String) actionRequest.getAttribute(WebKeys.PORTLET_ID);
		
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long userId = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
		TimeZone timeZone = themeDisplay.getTimeZone();
		DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat("yyyy-MM-dd", locale, timeZone);
		ServiceContext serviceContext = new ServiceContext();

		String articleId = ParamUtil.getString(actionRequest, "articleId");
		String ddmStructureKey = ParamUtil.getString(actionRequest, "structureKey");

		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		_log.info("articleId: " + articleId);
		_log.info("ddmStructureKey: " + ddmStructureKey);
		_log.info("update: " + update);

		List<JournalArticle> journalArticles = new ArrayList<JournalArticle>();

		// Selection precedence: a non-blank articleId wins even when a structure key is also sent.
		// An unknown id yields an empty list and no work.
		if (Validator.isNotNull(articleId)) {

			JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchArticle(scopeGroupId, articleId);

			if (Validator.isNotNull(journalArticle)) {
				journalArticles.add(journalArticle);
			}

		} else if (Validator.isNotNull(ddmStructureKey)) {
			journalArticles = JournalArticleLocalServiceUtil.getStructureArticles(scopeGroupId, ddmStructureKey);
		} else {
			journalArticles = JournalArticleLocalServiceUtil.getArticles(scopeGroupId);
		}

		for (JournalArticle journalArticle : journalArticles) {
			_log.info("JournalArticle: " + journalArticle.getUrlTitle());

			String content = journalArticle.getContent();

			_log.debug("ORIG: " + content);
			_log.debug("indexOf(\"script\"): " + content.indexOf("script"));

			// Any occurrence of the word "script" triggers the strip, even in plain text.
			// stripBetween leaves content unchanged when the tags are absent, so such a match only
			// costs the debug logging.
			if (content.indexOf("script") > -1) {

				_log.debug("PRE: " + content);

				// stripBetween removes each opening tag, the matching end tag and everything
				// between them. Example: "a<script>x()</script>b" becomes "ab". Only these two
				// literal opening tags are matched, so a tag with other attributes or another
				// spelling stays.
				content = StringUtil.stripBetween(content, "<script>", "</script>");
				content = StringUtil.stripBetween(content, "<script type=\"text/javascript\">", "</script>");

				_log.debug("POS: " + content);

				// Without "update", the PRE and POS debug lines are the only output, which allows
				// checking the result first.
				if (update) {

					// updateContent writes the new content under the article's existing group,
					// article id and version number rather than adding a version.
					JournalArticleLocalServiceUtil.updateContent(journalArticle.getGroupId(), journalArticle.getArticleId(), journalArticle.getVersion(), content);
				}
			}
		}
	}

	/**
	 * Strips inline style attributes and style blocks from article content, using the same article
	 * selection and "update" rule as the script cleaner.
	 */
	public static void cleanStylesFromJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		String portletId = (String) actionRequest.getAttribute(WebKeys.PORTLET_ID);
		
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long userId = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
		TimeZone timeZone = themeDisplay.getTimeZone();
		DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat("yyyy-MM-dd", locale, timeZone);
		ServiceContext serviceContext = new ServiceContext();

		String articleId = ParamUtil.getString(actionRequest, "articleId");
		String ddmStructureKey = ParamUtil.getString(actionRequest, "structureKey");

		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		_log.info("articleId: " + articleId);
		_log.info("ddmStructureKey: " + ddmStructureKey);
		_log.info("update: " + update);

		List<JournalArticle> journalArticles = new ArrayList<JournalArticle>();

		if (Validator.isNotNull(articleId)) {

			JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchArticle(scopeGroupId, articleId);

			if (Validator.isNotNull(journalArticle)) {
				journalArticles.add(journalArticle);
			}

		} else if (Validator.isNotNull(ddmStructureKey)) {
			journalArticles = JournalArticleLocalServiceUtil.getStructureArticles(scopeGroupId, ddmStructureKey);
		} else {
			journalArticles = JournalArticleLocalServiceUtil.getArticles(scopeGroupId);
		}

		for (JournalArticle journalArticle : journalArticles) {
			_log.info("JournalArticle: " + journalArticle.getUrlTitle());

			String content = journalArticle.getContent();

			if (content.indexOf("style") > 0) {

				_log.debug("PRE: " + content);

				// The attribute goes first: 'style="' up to the next quote is cut, so '<p
				// style="color:red">x</p>' becomes '<p >x</p>'. The two style-block forms are then
				// removed with their contents.
				content = StringUtil.stripBetween(content, "style=\"", "\"");
				content = StringUtil.stripBetween(content, "<style>", "</style>");
				content = StringUtil.stripBetween(content, "<style type=\"text/css\">", "</style>");

				_log.debug("POS: " + content);

				if (update) {
					JournalArticleLocalServiceUtil.updateContent(journalArticle.getGroupId(), journalArticle.getArticleId(), journalArticle.getVersion(), content);
				}
			}
		}
	}

	/**
	 * Sets the workflow status of the selected articles with no dry run. "expiration" true expires
	 * each article with the given date, and false sets it back to approved.
	 */
	public static void expirationJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		String portletId = (String) actionRequest.getAttribute(WebKeys.PORTLET_ID);
		
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long userId = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
		TimeZone timeZone = themeDisplay.getTimeZone();

		DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat("yyyy-MM-dd", locale, timeZone);

		ServiceContext serviceContext = new ServiceContext();

		String ddmStructureKey = ParamUtil.getString(actionRequest, "structureKey");

		boolean expiration = ParamUtil.getBoolean(actionRequest, "expiration");

		// The date is parsed as yyyy-MM-dd in the user's locale and time zone. When the parameter
		// is missing or does not parse, the current time is used.
		Date expirationDate = ParamUtil.getDate(actionRequest, "expirationDate", dateFormat, new Date());

		_log.debug("ddmStructureKey: " + ddmStructureKey);
		_log.debug("expiration: " + expiration);
		_log.debug("expirationDate: " + expirationDate);

		List<JournalArticle> journalArticles = Collections.emptyList();

		if (Validator.isNotNull(ddmStructureKey)) {
			journalArticles = JournalArticleLocalServiceUtil.getStructureArticles(scopeGroupId, ddmStructureKey);
		}
		else {
			journalArticles = JournalArticleLocalServiceUtil.getArticles(scopeGroupId);
		}

		for (JournalArticle journalArticle : journalArticles) {

			_log.debug("JournalArticle: " + journalArticle.getUrlTitle());

			if (expiration) {

				// caducar el articulo con la fecha indicada (por defecto la actual)

				journalArticle.setExpirationDate(expirationDate);
				journalArticle.setStatus(WorkflowConstants.STATUS_EXPIRED);

				// updateStatus persists the expired status through the workflow service. The
				// returned article only replaces the loop variable for this pass.
				journalArticle = JournalArticleLocalServiceUtil.updateStatus(userId, journalArticle, WorkflowConstants.STATUS_EXPIRED, null, serviceContext, null);

			} else {
				
				// volver a aprobar el articulo

				journalArticle.setStatus(WorkflowConstants.STATUS_APPROVED);

				// The approve branch leaves the expiration date stored on the article unchanged;
				// only the status moves back to approved.
				journalArticle = JournalArticleLocalServiceUtil.updateStatus(userId, journalArticle, WorkflowConstants.STATUS_APPROVED, null, serviceContext, null);

			}
		}
	}

	/**
	 * Grants or revokes actions for one role on each selected article, at individual resource
	 * scope. This writes at once, with no dry-run flag.
	 */
	public static void permissionsJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		String portletId = (String) actionRequest.getAttribute(WebKeys.PORTLET_ID);
		
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();

		String ddmStructureKey = ParamUtil.getString(actionRequest, "structureKey");

		String[] actionIds = ParamUtil.getStringValues(actionRequest, "actionIds");
		long roleId = ParamUtil.getLong(actionRequest, "roleId");
		boolean enabled = ParamUtil.getBoolean(actionRequest, "enabled");

		_log.debug("ddmStructureKey: " + ddmStructureKey);
		_log.info("actionIds: " + StringUtil.merge(actionIds));
		_log.info("roleId: " + roleId);
		_log.info("enabled: " + enabled);

		// fetchRole yields null for an unknown or missing roleId, and the guard below then makes
		// the whole call a no-op.
		Role role = RoleLocalServiceUtil.fetchRole(roleId);

		List<JournalArticle> journalArticles = Collections.emptyList();

		if (Validator.isNotNull(ddmStructureKey)) {
			journalArticles = JournalArticleLocalServiceUtil.getStructureArticles(scopeGroupId, ddmStructureKey);
		}
		else {
			journalArticles = JournalArticleLocalServiceUtil.getArticles(scopeGroupId);
		}

		// Nothing is written unless the role exists, at least one action id was sent and at least
		// one article was found.
		if (Validator.isNotNull(role) && !ArrayUtil.isEmpty(actionIds) && !journalArticles.isEmpty()) {

			for (JournalArticle journalArticle : journalArticles) {

				_log.debug("JournalArticle: " + journalArticle.getUrlTitle());

				String className = JournalArticle.class.getName();
				// The resource key is the resourcePrimKey, shared by all versions. When the list
				// holds several versions of one article, the same permission write simply repeats.
				String primKey = String.valueOf(journalArticle.getResourcePrimKey());
				int scope = ResourceConstants.SCOPE_INDIVIDUAL;

				if (enabled) {
					// setResourcePermissions makes the given action ids the role's full set for
					// this article, so actions the role held before but not listed are dropped.
					ResourcePermissionLocalServiceUtil.setResourcePermissions(companyId, className, scope, primKey, role.getRoleId(), actionIds);
				}
				else {
					for (String actionId : actionIds) {
						// Revoking goes one action at a time. The raw roleId matches
						// role.getRoleId(), since the role was fetched by it.
						ResourcePermissionLocalServiceUtil.removeResourcePermission(companyId, className, scope, primKey, roleId, actionId);
					}
				}
			}

		}

		_log.debug("Permisos refrescados");

	}

	/**
	 * Makes "total" copies of the article named by "articleId" in the scope group. A total of 0 or
	 * less, or an unknown id, makes no copies.
	 */
	public static void duplicateJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		_log.info("duplicateJournalArticles");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		long userId = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
		Locale siteDefaultLocale = PortalUtil.getSiteDefaultLocale(scopeGroupId);
		
		String articleId = ParamUtil.getString(actionRequest, "articleId");
		int total = ParamUtil.getInteger(actionRequest, "total");
		
		JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchArticle(scopeGroupId, articleId);
		
		if (Validator.isNotNull(journalArticle)) {
			
		    // autoArticleId true with a blank new id makes the service generate a fresh article id
		    // for each copy. Version 1 selects which version of the source article is copied.
		    boolean autoArticleId = true;
		    double version = 1;
		    String newArticleId = StringPool.BLANK;
		    
			for (int i=1; i<=total; i++) {
				
				JournalArticle clone = JournalArticleLocalServiceUtil.copyArticle(userId, scopeGroupId, journalArticle.getArticleId(), newArticleId, autoArticleId, version);
				
				Map<Locale, String> titleMap = new HashMap<Locale, String>();
				// Each copy is titled in the user's locale with its index appended. Example:
				// source "News" and total 3 give "News 1", "News 2", "News 3".
				String title = journalArticle.getTitle(locale) + " " + i;
				titleMap.put(locale, title);
				
				clone.setTitleMap(titleMap);
				// The title map is set after the copy exists, so a separate update is needed to
				// persist it.
				JournalArticleLocalServiceUtil.updateJournalArticle(clone);
				
				_log.info("Creando articulo: (" + i + " de "+ total +")");				
			}
		}
	}

	/**
	 * Relinks articles of a structure to a chosen template, in the scope site when "scope" is
	 * "group" and in every site of the company otherwise. It can then delete the templates listed
	 * in "deleteTemplateIds".
	 */
	public static void updateArticlesDefaultTemplate(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {
		
		 _log.debug("updateArticlesDefaultTemplate ");
		 
		 ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		 long scopeGroupId = themeDisplay.getScopeGroupId();
		 long companyId = themeDisplay.getCompanyId();
		 Locale locale = themeDisplay.getLocale();
		 
		 boolean update = ParamUtil.getBoolean(actionRequest, "update");

		 long templateId = ParamUtil.getLong(actionRequest, "templateId");
		 String scope =  ParamUtil.getString(actionRequest, "scope");

		 String[] deleteTemplateIds = ParamUtil.getStringValues(actionRequest, "deleteTemplateIds");
		 
		 DDMTemplate ddmTemplate = DDMTemplateLocalServiceUtil.fetchTemplate(templateId);
		 // A template's classPK is taken as the id of its structure. A missing template leaves
		 // both values null and the method does nothing.
		 DDMStructure ddmStructure = (ddmTemplate == null) ? null : DDMStructureLocalServiceUtil.fetchDDMStructure(ddmTemplate.getClassPK());
		 long classNameId = ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class);
		 
		 _log.debug("scope: " +scope);
		 _log.debug("update: " +update);
		 _log.debug("deleteTemplateIds: " +StringUtil.merge(deleteTemplateIds));
		 
		 if (Validator.isNotNull(ddmStructure) && Validator.isNotNull(ddmTemplate)) {
			 _log.debug("ddmStructure: "+ddmStructure.getStructureId());
			 _log.debug("ddmTemplate: " +ddmTemplate.getTemplateId());
			 
			// ObjectUtils.equals handles a missing scope. Any value other than "group", blank
			// included, takes the company-wide branch.
			if(ObjectUtils.equals(scope, "group")){
				 _log.debug("group: "+ themeDisplay.getScopeGroup().getDescriptiveName(locale));
				 updateArticlesDefaultTemplate(scopeGroupId, ddmStructure.getStructureKey(), ddmTemplate.getTemplateKey(), ddmTemplate.getTemplateId(), classNameId, update);
			 } else {
			    // ALL_POS for both start and end asks for the whole list with no paging. Non-site
			    // groups are then skipped.
			    List<Group> groups = GroupLocalServiceUtil.getCompanyGroups(companyId, QueryUtil.ALL_POS, QueryUtil.ALL_POS);
			    for (Group group : groups) {
                    if (group.isSite()) {        
                        _log.debug("group: "+ group.getDescriptiveName(locale));
                        updateArticlesDefaultTemplate(group.getGroupId(), ddmStructure.getStructureKey(), ddmTemplate.getTemplateKey(), ddmTemplate.getTemplateId(), classNameId, update);
                    }
                }
			 }			 
	        // Template deletion runs whenever the structure and template were found, whether or
	        // not "update" is true.
	        if(Validator.isNotNull(deleteTemplateIds) && deleteTemplateIds.length > 0){
	       	   
	       	 	for(String deleteTemplateId : deleteTemplateIds) {
	       	 		DDMTemplateLocalServiceUtil.deleteDDMTemplate(GetterUtil.getLong(deleteTemplateId));
	       	 	}
	        }
		 }
	}
	
	/**
	 * For each article of the structure in one group, and only when update is true, points the
	 * article's template link at templateId. It also rewrites the stored template key when that
	 * differs.
	 */
	private static void updateArticlesDefaultTemplate(long groupId, String structureKey, String templateKey, long templateId, long classNameId, boolean update){
		 List<JournalArticle> journalArticles = JournalArticleLocalServiceUtil.getStructureArticles(groupId, structureKey);
		 if(Validator.isNotNull(journalArticles) && journalArticles.size() > 0){
			// count is the total number of articles, while i advances only for articles whose key
			// changed. Example: 5 articles of which 2 differ log "(1' de '5)" and "(2' de '5)".
			int count = journalArticles.size();
			int i=1;
			for(JournalArticle journalArticle : journalArticles) {
				if(update){
					if(!ObjectUtils.equals(journalArticle.getDDMTemplateKey(), templateKey)){
						 // The link is keyed by the article's row id, which is per version, so
						 // every version listed gets its own link updated.
						 DDMTemplateLinkLocalServiceUtil.updateTemplateLink(classNameId, journalArticle.getId(), templateId);
						 journalArticle.setDDMTemplateKey(templateKey);
						 JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
						 _log.debug("Articulo [UPDATE]: {urlTitle: " + journalArticle.getUrlTitle() + "} ("+(i++)+"' de '"+count + ")" );	
					} else {
						// Articles whose key already matches still get their link rewritten, so
						// link and key stay consistent.
						DDMTemplateLinkLocalServiceUtil.updateTemplateLink(classNameId, journalArticle.getId(), templateId);
					}
				}
			}
		 } else {
			_log.debug("No se han encontrado articulos para la estructura '"+structureKey+"'");		 
		 }
	}
	
	/**
	 * Deletes by "articleId" in the scope group, by primary key "id", or both in one call, only
	 * when "update" is true.
	 */
	public static void deleteJournalArticle(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		_log.info("deleteJournalArticle");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		long userId = themeDisplay.getUserId();
		Locale siteDefaultLocale = PortalUtil.getSiteDefaultLocale(scopeGroupId);
		// The ServiceContext is built from the request, so the delete carries the request's user
		// and settings.
		ServiceContext serviceContext = ServiceContextFactory.getInstance(JournalArticle.class.getName(), actionRequest);

		String articleId = ParamUtil.getString(actionRequest, "articleId");
		long id = ParamUtil.getLong(actionRequest, "id");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		_log.info("articleId: " + articleId);
		_log.info("id: " + id);
		_log.info("update" + update);

		if (update) {
			
			if(Validator.isNotNull(articleId)){
				// Deleting by group and article id targets the article as a whole, not one
				// version.
				JournalArticleLocalServiceUtil.deleteArticle(scopeGroupId, articleId, serviceContext);
			}
			
			if(id != 0){
				// Deleting by primary key removes the single article row with that id.
				JournalArticleLocalServiceUtil.deleteJournalArticle(id);
			}			
			
		}
	}

	/**
	 * Deletes the articles of "structureKey" one by one, or every article in the scope group when
	 * no key is sent. Nothing is deleted unless "update" is true.
	 */
	public static void deleteJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		_log.info("deleteJournalArticles");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		long userId = themeDisplay.getUserId();
		Locale siteDefaultLocale = PortalUtil.getSiteDefaultLocale(scopeGroupId);

		String structureKey = ParamUtil.getString(actionRequest, "structureKey");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		if (Validator.isNotNull(structureKey)) {
			List<JournalArticle> journalArticles = JournalArticleLocalServiceUtil.getStructureArticles(scopeGroupId, structureKey);
			for (JournalArticle journalArticle : journalArticles) {
				if (update) {
					JournalArticleLocalServiceUtil.deleteArticle(journalArticle);
				}
			}
		}
		else {
			if (update) {
				// With no structure key, deleteArticles clears all web content in the scope group
				// in a single call.
				JournalArticleLocalServiceUtil.deleteArticles(scopeGroupId);
			}
		}

	}
	
	/**
	 * Sends articles to the search index again: either the one named by "articleId", or those of
	 * the structure given by "structureId". Only the latest version of each is reindexed, and only
	 * when "update" is true.
	 */
	public static void reindexJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		_log.info("reindexJournalArticles");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		long userId = themeDisplay.getUserId();
		Locale siteDefaultLocale = PortalUtil.getSiteDefaultLocale(scopeGroupId);

		String articleId = ParamUtil.getString(actionRequest, "articleId");
		long structureId = ParamUtil.getLong(actionRequest, "structureId");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		List<JournalArticle> journalArticles = new ArrayList<JournalArticle>();
		
		if(Validator.isNotNull(articleId)){
			JournalArticle journalArticle =  JournalArticleLocalServiceUtil.fetchArticle(scopeGroupId, articleId);
			if(Validator.isNotNull(journalArticle)){
				journalArticles.add(journalArticle);
			}
		} else {
			// An unknown structureId leaves the list empty, so nothing is reindexed or logged.
			DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(structureId);
			if(Validator.isNotNull(ddmStructure)){
				
				String structureKey = ddmStructure.getStructureKey();
				
				if(Validator.isNotNull(structureKey)){
					journalArticles = JournalArticleLocalServiceUtil.getStructureArticles(scopeGroupId, structureKey);
				}else {
					journalArticles = JournalArticleLocalServiceUtil.getArticles(scopeGroupId);
				}			
			}
		}
		
	    Indexer indexer = IndexerRegistryUtil.getIndexer(JournalArticle.class);

		for(JournalArticle journalArticle : journalArticles) {
			
			// Older versions are skipped, so an article listed with all its versions is reindexed
			// once.
			boolean isLatestVersion = JournalArticleLocalServiceUtil.isLatestVersion(scopeGroupId, journalArticle.getArticleId(), journalArticle.getVersion());
			if(isLatestVersion){
				if (update) {
					_log.info("JournalArticle [UPDATE] {articleId:" + journalArticle.getArticleId() + ", urlTitle: " + journalArticle.getUrlTitle() + "}");
					indexer.reindex(journalArticle);
				} else {
					_log.info("JournalArticle [-] {articleId:" + journalArticle.getArticleId() + ", urlTitle: " + journalArticle.getUrlTitle() + "}");
				}
			}
		}		
	}	

	/**
	 * Finds articles by article id, keywords, structure, categories and tags, and can replace text
	 * in their content. Matches go to the "articles" request attribute. A PortalException is
	 * logged, not thrown, so the attribute is still set, possibly partly filled.
	 */
	public static void searchJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse) {
		
		_log.info("searchJournalArticles");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		long userId = themeDisplay.getUserId();
		
	    List<AssetVocabulary> vocabularies = new ArrayList<AssetVocabulary>();
	    List<JournalArticle> results = new ArrayList<JournalArticle>();
	    Indexer indexer = IndexerRegistryUtil.getIndexer(JournalArticle.class);
	    
	    String articleId = ParamUtil.getString(actionRequest, "articleId");
	    String keywords = ParamUtil.getString(actionRequest, "keywords");
	    String structureKey = ParamUtil.getString(actionRequest, "structureKey");
	    long structureId = ParamUtil.getLong(actionRequest, "structureId");
		long[] assetCategoryIds = ParamUtil.getLongValues(actionRequest, "assetCategoryIds");
		String[] assetTagNames = ParamUtil.getStringValues(actionRequest, "assetTagNames");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");
		boolean replace = ParamUtil.getBoolean(actionRequest, "replace");
		String replaceText = ParamUtil.getString(actionRequest, "replaceText");
		
		try {
			vocabularies.addAll(AssetVocabularyLocalServiceUtil.getGroupVocabularies(themeDisplay.getScopeGroupId()));
			vocabularies.addAll(AssetVocabularyLocalServiceUtil.getGroupVocabularies(themeDisplay.getCompanyGroupId()));
			
			for (AssetVocabulary assetVocabulary : vocabularies) {
				assetCategoryIds = ArrayUtil.append(assetCategoryIds, GetterUtil.getLongValues(ParamUtil.getParameterValues(actionRequest, "assetCategoryIds_" + assetVocabulary.getVocabularyId())));
			}
			
			long[] allTagIds = new long[0];
			
			// Tag names are resolved in the scope group only. Unknown names are dropped, and if
			// none resolve the query has no tag filter.
			for(String assetTagName : assetTagNames){
				AssetTag assetTag = AssetTagLocalServiceUtil.fetchTag(scopeGroupId, assetTagName);
				if(Validator.isNotNull(assetTag)){
					allTagIds = ArrayUtil.append(allTagIds, assetTag.getTagId());
				}
			}
			
			_log.info("articleId: " + articleId);
			_log.info("keywords: " + keywords);
			_log.info("structureId: " + structureId);
			_log.info("structureKey: " + structureKey);
			_log.info("assetCategoryIds: " + StringUtil.merge(assetCategoryIds));
			_log.info("assetTagNames: " + StringUtil.merge(assetTagNames));
			_log.info("update: " + update);
			_log.info("replace: " + replace);
			_log.info("replaceText: " + replaceText);
			
			// Validator.isNotNull on a long is true for any non-zero value. This branch is taken
			// only when keywords are blank, structureId is 0 and there are no categories or tags,
			// so it is a plain lookup by article id.
			if(!Validator.isNotNull(keywords) && !Validator.isNotNull(structureId) && ArrayUtil.isEmpty(assetCategoryIds) && ArrayUtil.isEmpty(allTagIds)){
				
				if(Validator.isNotNull(articleId)){
					 
					// STATUS_ANY returns the newest version whatever its workflow status, drafts
					// included.
					JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchLatestArticle(scopeGroupId, articleId, WorkflowConstants.STATUS_ANY);
					
					if(Validator.isNotNull(journalArticle)){
						
						if(replace && Validator.isNotNull(keywords) && Validator.isNotNull(replaceText)) {
							if(update){
								
								String content = journalArticle.getContent();
								
								_log.info("JournalArticle [UPDATE] {articleId"+ journalArticle.getArticleId() + ", urlTitle: " + journalArticle.getUrlTitle() + "}");
								content = StringUtil.replace(content, keywords, replaceText);
								// The article returned by updateContent replaces the old one, so
								// the reindex and the result list see the new content.
								journalArticle = JournalArticleLocalServiceUtil.updateContent(journalArticle.getGroupId(), journalArticle.getArticleId(), journalArticle.getVersion(), content);
								
								indexer.reindex(journalArticle);
								
							} else {
								_log.info("JournalArticle [-] {articleId"+ journalArticle.getArticleId() + ", urlTitle: " + journalArticle.getUrlTitle() + "}");
							}
						}
						
						results.add(journalArticle);
					}
				}				
			} else {
				
				AssetEntryQuery assetEntryQuery = new AssetEntryQuery();
				assetEntryQuery.setGroupIds(new long[] { scopeGroupId });
				assetEntryQuery.setClassName(JournalArticle.class.getName());
				// A structureId of 0 leaves the class type unset, so articles of every structure
				// match.
				if(Validator.isNotNull(structureId)){
					assetEntryQuery.setClassTypeIds(new long[] { structureId });
				}
				assetEntryQuery.setAllCategoryIds(assetCategoryIds);
				assetEntryQuery.setAllTagIds(allTagIds);
				assetEntryQuery.setAllKeywords(new String[]{keywords});
				
				List<AssetEntry> assetEntries = AssetEntryServiceUtil.getEntries(assetEntryQuery);
				
				_log.info("assets: " + assetEntries.size());
				
				for (AssetEntry assetEntry : assetEntries) {
					
					JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchLatestArticle(assetEntry.getClassPK());
					
					if (Validator.isNotNull(journalArticle)) {
						
						// A non-blank articleId narrows the asset results to that one article. A
						// blank one keeps every match.
						if(!Validator.isNotNull(articleId) || Objects.equals(journalArticle.getArticleId(), articleId)){
						
							if(replace && Validator.isNotNull(keywords) && Validator.isNotNull(replaceText)) {
								if(update){
									
									String content = journalArticle.getContent();
									
									_log.info("JournalArticle [UPDATE] {articleId"+ journalArticle.getArticleId() + ", urlTitle: " + journalArticle.getUrlTitle() + "}");
									// StringUtil.replace swaps every literal occurrence of the
									// keywords in the stored content, markup included. Example:
									// "foo" with replaceText "bar" turns "foo and foo" into "bar
									// and bar".
									content = StringUtil.replace(content, keywords, replaceText);
									journalArticle = JournalArticleLocalServiceUtil.updateContent(journalArticle.getGroupId(), journalArticle.getArticleId(), journalArticle.getVersion(), content);
									
									// Reindexing right after the write makes later keyword
									// searches see the replaced text.
									indexer.reindex(journalArticle);
									
								} else {
									_log.info("JournalArticle [-] {articleId"+ journalArticle.getArticleId() + ", urlTitle: " + journalArticle.getUrlTitle() + "}");
								}
							}
							
							results.add(journalArticle);
						}
					}
				}
			}
		} catch (PortalException e) {
			_log.error(e);
		}
		
		if (_log.isDebugEnabled()) {
			for(JournalArticle article: results){
				_log.debug(article.getUrlTitle());
			}
		}
		
		// The attribute is always a List of articles, empty when nothing matched or the lookup
		// failed early.
		actionRequest.setAttribute("articles", results);
	}
	
	/**
	 * Creates "total" sample articles in the scope group from the global structure
	 * "BASIC-WEB-CONTENT" and its first template. Nothing is created if that structure is missing
	 * or has no templates.
	 */
	public static void createDefaultContents(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		_log.info("journalGenerator");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		long userId = themeDisplay.getUserId();
		Locale siteDefaultLocale = PortalUtil.getSiteDefaultLocale(scopeGroupId);
		SimpleDateFormat friendlyURLDateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss", siteDefaultLocale);
		friendlyURLDateFormat.setTimeZone(themeDisplay.getTimeZone());
		ServiceContext serviceContext = ServiceContextFactory.getInstance(JournalArticle.class.getName(), actionRequest);
		// Guest permissions are added to every created article.
		serviceContext.setAddGuestPermissions(true);

		int total = ParamUtil.getInteger(actionRequest, "total");

		DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchStructure(companyGroupId, PortalUtil.getClassNameId(JournalArticle.class), "BASIC-WEB-CONTENT");

		if (Validator.isNotNull(ddmStructure) && ListUtil.isNotEmpty(ddmStructure.getTemplates())) {

			DDMTemplate ddmTemplate = ddmStructure.getTemplates().get(0);

			String structureKey = ddmStructure.getStructureKey();
			String templateKey = ddmTemplate.getTemplateKey();

			Map<Locale, String> titleMap = new HashMap<Locale, String>();
			Map<Locale, String> descriptionMap = new HashMap<Locale, String>();
			// The description exists only in the site default locale, the same locale the title
			// uses below.
			descriptionMap.put(siteDefaultLocale, "Lorem Ipsum generator");

			// Content in the structure's XML form: one text_area element named "content", whose
			// default locale and content language are the site default language id.
			String content = "<?xml version=\"1.0\"?>"
					+ "<root available-locales=\"es_ES\" default-locale=\"" + LanguageUtil.getLanguageId(siteDefaultLocale) + "\">"
					+ "<dynamic-element name=\"content\" type=\"text_area\" index-type=\"text\" instance-id=\"mggl\">"
					+ "<dynamic-content language-id=\"" + LanguageUtil.getLanguageId(siteDefaultLocale) + "\"><![CDATA["
					+ "<p>Lorem ipsum dolor sit amet, nutrix ignoras una civitatis intelligitur sicut autem est cum. "
					+ "Una in rei completo litus tuos sed, crescente mihi Tyrum ad suis caelo in. "
					+ "Tharsis ratio agens his domino nostrud exercitu necessitate sit dolor Jesus Circumdat. "
					+ "Credo puella ut libertatem petitiones. "
					+ "Iussit in fuerat est amet consensit cellula filia navem, sit in rei civibus nescis admonente iustum.</p>"
					+ "]]></dynamic-content> </dynamic-element></root>";

			for (int i = 1; i <= total; i++) {
				try {
					// titleMap is shared across iterations; put overwrites the previous title, so
					// article 3 is titled "3 Lorem Ipsum generator".
					titleMap.put(siteDefaultLocale, i + " Lorem Ipsum generator");

					// The default parent folder is the root folder. A failing article is
					// logged and skipped, and the loop goes on.
					JournalArticle article = JournalArticleLocalServiceUtil.addArticle(userId, scopeGroupId, JournalFolderConstants.DEFAULT_PARENT_FOLDER_ID, titleMap, descriptionMap, content, structureKey, templateKey, serviceContext);

					_log.info("Creando articulo: " + i + " de " + total);
				}
				catch (Exception e) {
					_log.error(e);
				}
			}
		}

	}
	
	/**
	 * Normalizes each selected article's friendly URLs per locale and fills or trims its urlTitle.
	 * With "update" true it saves the article and adds a friendly URL entry. Errors are caught and
	 * logged at two levels: the outer catch ends the whole run, the inner one skips only the
	 * failing article.
	 */
	public static void normalizeJournalURL(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException{

		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();
		Locale locale = themeDisplay.getLocale();
		TimeZone timeZone = themeDisplay.getTimeZone();
		
		Calendar currentCalendar = Calendar.getInstance(timeZone, locale);				
		Date now = currentCalendar.getTime();
		
		Calendar displayCalendar = Calendar.getInstance(timeZone, locale);				

	    Calendar expirationCalendar = null;
	        
		String ddmStructureKey = ParamUtil.getString(actionRequest, "structureKey");
		String articleId = ParamUtil.getString(actionRequest, "articleId");
		boolean decode = ParamUtil.getBoolean(actionRequest, "decode");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");
		
		_log.info("articleId:"+articleId);
		_log.info("ddmStructureKey:"+ddmStructureKey);
		_log.info("decode:"+decode);
		_log.info("update:"+update);
		
		try {
			ServiceContext serviceContext = ServiceContextFactory.getInstance(JournalArticle.class.getName(), actionRequest);
			
			List<JournalArticle> journalArticles = new ArrayList<JournalArticle>();
			
			// Selection: "articleId" first, then "structureKey", then every article in the scope
			// group.
			if(Validator.isNotNull(articleId)){
				JournalArticle journalArticle =  JournalArticleLocalServiceUtil.fetchArticle(groupId, articleId);
				if(Validator.isNotNull(journalArticle)){
					journalArticles.add(journalArticle);
				}
			} else {
				if(Validator.isNotNull(ddmStructureKey)){
					journalArticles = JournalArticleLocalServiceUtil.getStructureArticles(groupId, ddmStructureKey);
				}else {
					journalArticles = JournalArticleLocalServiceUtil.getArticles(groupId);
				}
			}
			
			_log.info("journalArticles size: "+journalArticles.size());
			
			for (JournalArticle journalArticle : journalArticles) {
				
				final Map<Locale, String> friendlyURLMap = journalArticle.getFriendlyURLMap();
				
				for (Map.Entry<Locale, String> entry : friendlyURLMap.entrySet()) {
					
                    Locale key = entry.getKey();
                    String value = entry.getValue();
                  
					//Quitar el primer caracter '/'
					value = StringUtil.startsWith(value, "/") ? value.substring(1) : value;
					
					// normalize lowercases the value and joins words with dashes, so "News Item"
					// becomes "news-item".
					String friendlyURLEntryTitleNormalized = FriendlyURLNormalizerUtil.normalize(value);
					
					if(decode){
						// With "decode", percent escapes are undone before normalizing, so
						// "news%20item" becomes "news item" and then "news-item".
						String valueDecode = HttpUtil.decodeURL(value);
						friendlyURLEntryTitleNormalized = FriendlyURLNormalizerUtil.normalize(valueDecode);
						_log.debug(
							"JournalArticle {articleId: " + journalArticle.getArticleId() +
								", friendlyURLEntryTitle: " + valueDecode+
								", friendlyURLEntryTitleNormalized: " + friendlyURLEntryTitleNormalized 
						);
					} else {
						_log.debug(
							"JournalArticle {articleId: " + journalArticle.getArticleId() +
								", friendlyURLEntryTitleNormalized: " + friendlyURLEntryTitleNormalized 
						);
					}					
					
                    // Replacing the value of a key that already exists is not a structural change
                    // to the map, so this put inside the entrySet loop does not raise
                    // ConcurrentModificationException.
                    friendlyURLMap.put(key, friendlyURLEntryTitleNormalized);
                }
				
				if(Validator.isNotNull(journalArticle.getDisplayDate())) {
					displayCalendar.setTime(journalArticle.getDisplayDate());
				}

				int displayDateMonth			= displayCalendar.get(Calendar.MONTH);
				int displayDateDay				= displayCalendar.get(Calendar.DATE);
				int displayDateYear				= displayCalendar.get(Calendar.YEAR);
				int displayDateHour				= displayCalendar.get(Calendar.HOUR_OF_DAY);
				int displayDateMinute			= displayCalendar.get(Calendar.MINUTE);
				
				if(Validator.isNotNull(journalArticle.getExpirationDate())) {
					expirationCalendar = Calendar.getInstance(timeZone, locale);
					expirationCalendar.setTime(journalArticle.getExpirationDate());			
				} 
				
				int expirationDateMonth			= Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.MONTH);
				int expirationDateDay			= Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.DATE);
				int expirationDateYear			= Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.YEAR);
				int expirationDateHour			= Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.HOUR_OF_DAY);
				int expirationDateMinute		= Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.MINUTE);
				boolean neverExpire				= Validator.isNull(journalArticle.getExpirationDate());
				
				int reviewDateMonth				= 0;
				int reviewDateDay				= 0;
				int reviewDateYear				= 0;
				int reviewDateHour				= 0;
				int reviewDateMinute			= 0;
				boolean neverReview				= true;

				// An article with no urlTitle gets one from its title in the user's locale,
				// normalized like the friendly URLs. getUniqueUrlTitle then returns a value no
				// other article in the group holds.
				if (Validator.isNull(journalArticle.getUrlTitle())) {
					String urlTitle = StringPool.BLANK;
					if(decode) {
						urlTitle = HttpUtil.decodeURL(journalArticle.getTitle(locale));
						urlTitle = FriendlyURLNormalizerUtil.normalize(urlTitle);
					} else {
						urlTitle = FriendlyURLNormalizerUtil.normalize(journalArticle.getTitle(locale));
					}

					String uniqueUrlTitle = JournalArticleLocalServiceUtil.getUniqueUrlTitle(groupId, journalArticle.getArticleId(), urlTitle);
					
					journalArticle.setUrlTitle(uniqueUrlTitle);
				} else {
					
					// A stored urlTitle keeps its text and only loses a leading slash, so
					// "/news-item" becomes "news-item".
					if (StringUtil.startsWith(journalArticle.getUrlTitle(), "/")) {
						String urlTitle = journalArticle.getUrlTitle();
						urlTitle = urlTitle.substring(1);
						journalArticle.setUrlTitle(urlTitle);
					}
				}
				
				try {
					if(update){
						_log.info("JournalArticle [UPDATE] {articleId: "+journalArticle.getArticleId()+", urlTitle: "+journalArticle.getUrlTitle());
						JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
						
						// The friendly URL service wants language ids, not Locale keys, so each
						// key is converted, for example Locale en_US to "en_US".
						Map<String, String> urlTitleMap = new HashMap<String, String>();
						for (Map.Entry<Locale, String> entry : friendlyURLMap.entrySet()) {
							urlTitleMap.put(LocaleUtil.toLanguageId(entry.getKey()), entry.getValue());
						}
						// The normalized map is recorded as a friendly URL entry for the article's
						// resourcePrimKey, which all versions share.
						FriendlyURLEntryLocalServiceUtil.addFriendlyURLEntry(journalArticle.getGroupId(),
								ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class), journalArticle.getResourcePrimKey(), urlTitleMap, serviceContext);
						
					} else {
						_log.info("JournalArticle [-] {articleId: "+journalArticle.getArticleId()+", urlTitle: "+journalArticle.getUrlTitle());
					}					
				} catch (Exception e) {
					_log.error(e);				
				}
				
			}
		} catch (Exception e) {
			_log.error(e);
		}
	}
	
	/**
	 * Moves articles from structure "structureIdFrom" to "structureIdTo". Articles are chosen by
	 * an asset query requiring all given categories and tags. With "update" true, the asset entry
	 * and every version of each article are rewritten; nothing happens when the target structure
	 * does not exist.
	 */
	public static void changeDDMStructure(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException{
		
		_log.info("changeDDMStructure");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long scopeGroupId = themeDisplay.getScopeGroupId();
		
		List<AssetVocabulary> vocabularies = new ArrayList<AssetVocabulary>();
		List<JournalArticle> results = new ArrayList<JournalArticle>();
	    
	    long structureIdFrom = ParamUtil.getLong(actionRequest, "structureIdFrom");
	    long structureIdTo = ParamUtil.getLong(actionRequest, "structureIdTo");
		long[] assetCategoryIds = ParamUtil.getLongValues(actionRequest, "assetCategoryIds");
		String[] assetTagNames = ParamUtil.getStringValues(actionRequest, "assetTagNames");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");
		
		DDMStructure structureTo = DDMStructureLocalServiceUtil.fetchDDMStructure(structureIdTo);
				
		if(Validator.isNotNull(structureTo)) {	
			
			// The target structure's first template becomes the new template key. When it has
			// none, the key is set blank below.
			DDMTemplate ddmTemplate = structureTo.getTemplates().size() > 0 ? structureTo.getTemplates().get(0) : null;
			
			try {
				vocabularies.addAll(AssetVocabularyLocalServiceUtil.getGroupVocabularies(themeDisplay.getScopeGroupId()));
				vocabularies.addAll(AssetVocabularyLocalServiceUtil.getGroupVocabularies(themeDisplay.getCompanyGroupId()));
				
				for (AssetVocabulary assetVocabulary : vocabularies) {
					assetCategoryIds = ArrayUtil.append(assetCategoryIds, GetterUtil.getLongValues(ParamUtil.getParameterValues(actionRequest, "assetCategoryIds_" + assetVocabulary.getVocabularyId())));
				}
				
				long[] allTagIds = new long[0];		
				
				for(String assetTagName : assetTagNames){
					AssetTag assetTag = AssetTagLocalServiceUtil.fetchTag(scopeGroupId, assetTagName);
					if(Validator.isNotNull(assetTag)){
						allTagIds = ArrayUtil.append(allTagIds, assetTag.getTagId());
					}
				}
				
				_log.info("structureIdFrom: " + structureIdFrom);				
				_log.info("assetCategoryIds: " + StringUtil.merge(assetCategoryIds));
				_log.info("assetTagNames: " + StringUtil.merge(assetTagNames));				
				
				AssetEntryQuery assetEntryQuery = new AssetEntryQuery();
				assetEntryQuery.setGroupIds(new long[] { scopeGroupId });
				assetEntryQuery.setClassName(JournalArticle.class.getName());
				// The source structure id is the asset class type filter, so only articles
				// currently of that structure are picked.
				assetEntryQuery.setClassTypeIds(new long[] { structureIdFrom });
				assetEntryQuery.setAllCategoryIds(assetCategoryIds);
				assetEntryQuery.setAllTagIds(allTagIds);
				
				List<AssetEntry> assetEntries = AssetEntryServiceUtil.getEntries(assetEntryQuery);
			
				_log.info("assets: " + assetEntries.size());
				
				for(AssetEntry assetEntry : assetEntries) {
					
					JournalArticle journalArticleLatest = JournalArticleLocalServiceUtil.fetchLatestArticle(assetEntry.getClassPK());
					
					if (Validator.isNotNull(journalArticleLatest)) {
						
						// getArticles by group and article id returns every version, so all
						// versions are moved, not just the latest.
						List<JournalArticle> journalArticles = JournalArticleLocalServiceUtil.getArticles(journalArticleLatest.getGroupId(), journalArticleLatest.getArticleId());
						results.addAll(journalArticles);
						
						if (update) {						
							
							// The asset class type is moved too, so later asset queries by
							// structure find the article under the target structure.
							assetEntry.setClassTypeId(structureTo.getStructureId());
							AssetEntryLocalServiceUtil.updateAssetEntry(assetEntry);
							_log.info("updated: " + assetEntry);
						
							for(JournalArticle journalArticle : journalArticles) {
								
								journalArticle.setDDMStructureKey(structureTo.getStructureKey());
								if(Validator.isNotNull(ddmTemplate)){
									journalArticle.setDDMTemplateKey(ddmTemplate.getTemplateKey());
								} else {
									journalArticle.setDDMTemplateKey(StringPool.BLANK);
								}
								
								JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
								_log.info("updated: " + journalArticle);							
							}
						}						
					}
				}	    
		    
			} catch (PortalException e) {
				_log.error(e);
			}
			
		}
		
	}

}
