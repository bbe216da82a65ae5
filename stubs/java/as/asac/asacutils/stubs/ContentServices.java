// Portal stand-in (stubs/): stands in for the portal's content services.
package as.asac.asacutils.stubs;

import com.liferay.asset.category.property.model.AssetCategoryProperty;
import com.liferay.asset.category.property.service.AssetCategoryPropertyLocalServiceWrapper;
import com.liferay.asset.display.page.model.AssetDisplayPageEntry;
import com.liferay.asset.display.page.service.AssetDisplayPageEntryLocalServiceWrapper;
import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceWrapper;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceWrapper;
import com.liferay.asset.kernel.service.AssetEntryServiceWrapper;
import com.liferay.asset.kernel.service.AssetTagLocalServiceWrapper;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceWrapper;
import com.liferay.asset.kernel.service.persistence.AssetEntryQuery;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.model.DDMTemplateLink;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceWrapper;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLinkLocalServiceWrapper;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceWrapper;
import com.liferay.friendly.url.exception.DuplicateFriendlyURLEntryException;
import com.liferay.friendly.url.model.FriendlyURLEntry;
import com.liferay.friendly.url.service.FriendlyURLEntryLocalServiceWrapper;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceWrapper;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.ResourcePermission;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceWrapper;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.FriendlyURLNormalizerUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the portal's content services: web content articles with their versions, asset entries
 * (with the AssetEntryQuery filter of AssetEntryServiceUtil.getEntries), vocabularies, categories and
 * their properties, tags, display page entries, articles' friendly URL entries, template links and
 * resource permissions, on the in-memory Store.
 */
public class ContentServices {

	public static class AssetCategoryLocalServiceStandIn extends AssetCategoryLocalServiceWrapper {

		public AssetCategoryLocalServiceStandIn() {
			super(null);
		}

		@Override
		public List<AssetCategory> getAssetCategories(int start, int end) {
			return Store.page(Store.list(AssetCategory.class), start, end);
		}

		@Override
		public AssetCategory updateAssetCategory(AssetCategory assetCategory) {
			return Store.update(assetCategory);
		}

	}

	public static class AssetCategoryPropertyLocalServiceStandIn extends AssetCategoryPropertyLocalServiceWrapper {

		public AssetCategoryPropertyLocalServiceStandIn() {
			super(null);
		}

		@Override
		public AssetCategoryProperty deleteAssetCategoryProperty(long categoryPropertyId) throws PortalException {
			return Store.remove(PortalServices.found(Store.get(AssetCategoryProperty.class, categoryPropertyId), AssetCategoryProperty.class, categoryPropertyId));
		}

	}

	public static class AssetDisplayPageEntryLocalServiceStandIn extends AssetDisplayPageEntryLocalServiceWrapper {

		public AssetDisplayPageEntryLocalServiceStandIn() {
			super(null);
		}

		@Override
		public AssetDisplayPageEntry addAssetDisplayPageEntry(long userId, long groupId, long classNameId, long classPK, long layoutPageTemplateEntryId, int type, ServiceContext serviceContext) {
			return Store.add(AssetDisplayPageEntry.class, "userId", userId, "groupId", groupId, "classNameId", classNameId, "classPK", classPK, "layoutPageTemplateEntryId", layoutPageTemplateEntryId, "type", type);
		}

		@Override
		public void deleteAssetDisplayPageEntry(long groupId, long classNameId, long classPK) {
			Store.remove(fetchAssetDisplayPageEntry(groupId, classNameId, classPK));
		}

		@Override
		public AssetDisplayPageEntry fetchAssetDisplayPageEntry(long groupId, long classNameId, long classPK) {
			return Store.first(AssetDisplayPageEntry.class, "groupId", groupId, "classNameId", classNameId, "classPK", classPK);
		}

		@Override
		public AssetDisplayPageEntry updateAssetDisplayPageEntry(long assetDisplayPageEntryId, long layoutPageTemplateEntryId, int type) {
			AssetDisplayPageEntry assetDisplayPageEntry = Store.get(AssetDisplayPageEntry.class, assetDisplayPageEntryId);
			assetDisplayPageEntry.setLayoutPageTemplateEntryId(layoutPageTemplateEntryId);
			assetDisplayPageEntry.setType(type);
			return Store.update(assetDisplayPageEntry);
		}

	}

	public static class AssetEntryLocalServiceStandIn extends AssetEntryLocalServiceWrapper {

		public AssetEntryLocalServiceStandIn() {
			super(null);
		}

		@Override
		public AssetEntry fetchAssetEntry(long entryId) {
			return Store.get(AssetEntry.class, entryId);
		}

		@Override
		public AssetEntry fetchEntry(String className, long classPK) {
			return Store.first(AssetEntry.class, "classNameId", ClassNameLocalServiceUtil.getClassNameId(className), "classPK", classPK);
		}

		@Override
		public AssetEntry updateAssetEntry(AssetEntry assetEntry) {
			return Store.update(assetEntry);
		}

	}

	public static class AssetEntryServiceStandIn extends AssetEntryServiceWrapper {

		public AssetEntryServiceStandIn() {
			super(null);
		}

		@Override
		public List<AssetEntry> getEntries(AssetEntryQuery assetEntryQuery) {
			// Only the query's filters are applied: its start, end and ordering are ignored and
			// the whole matching list is returned, unlike the portal, which pages and sorts the
			// result.
			return Store.list(AssetEntry.class, assetEntry -> _in(assetEntryQuery.getGroupIds(), assetEntry.getGroupId()) && _in(assetEntryQuery.getClassNameIds(), assetEntry.getClassNameId()) &&
				_in(assetEntryQuery.getClassTypeIds(), assetEntry.getClassTypeId()) && _all(assetEntryQuery.getAllCategoryIds(), assetEntry, "categoryIds") &&
				_any(assetEntryQuery.getAnyCategoryIds(), assetEntry, "categoryIds") && _all(assetEntryQuery.getAllTagIds(), assetEntry, "tagIds") &&
				_any(assetEntryQuery.getAnyTagIds(), assetEntry, "tagIds") && _keywords(assetEntryQuery.getAllKeywords(), assetEntry) &&
				_none(assetEntryQuery.getNotAllCategoryIds(), true, assetEntry, "categoryIds") && _none(assetEntryQuery.getNotAnyCategoryIds(), false, assetEntry, "categoryIds") &&
				_none(assetEntryQuery.getNotAllTagIds(), true, assetEntry, "tagIds") && _none(assetEntryQuery.getNotAnyTagIds(), false, assetEntry, "tagIds"));
		}

		private static boolean _all(long[] ids, AssetEntry assetEntry, String field) {
			List<Long> values = _boxed(Store.longs(Store.values(assetEntry, field)));
			return (ids == null) || Arrays.stream(ids).allMatch(values::contains);
		}

		private static boolean _any(long[] ids, AssetEntry assetEntry, String field) {
			List<Long> values = _boxed(Store.longs(Store.values(assetEntry, field)));
			return (ids == null) || (ids.length == 0) || Arrays.stream(ids).anyMatch(values::contains);
		}

		private static List<Long> _boxed(long[] values) {
			List<Long> boxed = new ArrayList<>();
			for (long value : values) {
				boxed.add(value);
			}
			return boxed;
		}

		/**
		 * Whether the entry escapes an exclusion: it lacks one of the ids (all) or holds none of them (any).
		 */
		private static boolean _none(long[] ids, boolean all, AssetEntry assetEntry, String field) {
			return (ids == null) || (ids.length == 0) || !(all ? _all(ids, assetEntry, field) : _any(ids, assetEntry, field));
		}

		private static boolean _in(long[] ids, long id) {
			return (ids == null) || (ids.length == 0) || Arrays.stream(ids).anyMatch(value -> value == id);
		}

		/**
		 * Each keyword must stand in the entry's title or, for an article, in its latest version's
		 * title or content.
		 */
		private static boolean _keywords(String[] keywords, AssetEntry assetEntry) {
			StringBuilder text = new StringBuilder(String.valueOf(Model.get(assetEntry, "title")));
			JournalArticle journalArticle = JournalArticleLocalServiceStandIn.latest(Store.list(JournalArticle.class, "resourcePrimKey", assetEntry.getClassPK()));
			if ((journalArticle != null) && (assetEntry.getClassNameId() == ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class))) {
				text.append(' ').append(Model.get(journalArticle, "title")).append(' ').append(journalArticle.getContent());
			}
			String lowerCaseText = text.toString().toLowerCase();
			return (keywords == null) || Arrays.stream(keywords).allMatch(keyword -> (keyword == null) || keyword.trim().isEmpty() || lowerCaseText.contains(keyword.trim().toLowerCase()));
		}

	}

	public static class AssetTagLocalServiceStandIn extends AssetTagLocalServiceWrapper {

		public AssetTagLocalServiceStandIn() {
			super(null);
		}

		@Override
		public AssetTag fetchTag(long groupId, String name) {
			return Store.first(AssetTag.class, "groupId", groupId, "name", name);
		}

		@Override
		public List<AssetTag> getAssetTags(int start, int end) {
			return Store.page(Store.list(AssetTag.class), start, end);
		}

	}

	public static class AssetVocabularyLocalServiceStandIn extends AssetVocabularyLocalServiceWrapper {

		public AssetVocabularyLocalServiceStandIn() {
			super(null);
		}

		@Override
		public AssetVocabulary fetchAssetVocabulary(long vocabularyId) {
			return Store.get(AssetVocabulary.class, vocabularyId);
		}

		@Override
		public AssetVocabulary getAssetVocabulary(long vocabularyId) throws PortalException {
			return PortalServices.found(fetchAssetVocabulary(vocabularyId), AssetVocabulary.class, vocabularyId);
		}

		@Override
		public List<AssetVocabulary> getGroupVocabularies(long groupId) {
			return Store.list(AssetVocabulary.class, "groupId", groupId);
		}

		@Override
		public List<AssetVocabulary> getGroupVocabularies(long groupId, boolean addDefaultVocabulary) {
			// addDefaultVocabulary is ignored here. The portal adds a default vocabulary when the
			// group has none and the flag is true.
			return getGroupVocabularies(groupId);
		}

		@Override
		public AssetVocabulary updateAssetVocabulary(AssetVocabulary assetVocabulary) {
			return Store.update(assetVocabulary);
		}

	}

	public static class DDMStructureLocalServiceStandIn extends DDMStructureLocalServiceWrapper {

		public DDMStructureLocalServiceStandIn() {
			super(null);
		}

		@Override
		public DDMStructure createDDMStructure(long structureId) {
			Map<String, Object> fields = new LinkedHashMap<>();
			fields.put("structureId", structureId);
			return Model.create(DDMStructure.class, fields);
		}

		@Override
		public DDMStructure deleteDDMStructure(DDMStructure ddmStructure) {
			return Store.remove(ddmStructure);
		}

		@Override
		public DDMStructure fetchDDMStructure(long structureId) {
			return Store.get(DDMStructure.class, structureId);
		}

		@Override
		public DDMStructure fetchStructure(long groupId, long classNameId, String structureKey) {
			return Store.first(DDMStructure.class, "groupId", groupId, "classNameId", classNameId, "structureKey", structureKey);
		}

		@Override
		public DDMStructure getDDMStructure(long structureId) throws PortalException {
			return PortalServices.found(fetchDDMStructure(structureId), DDMStructure.class, structureId);
		}

		@Override
		public DDMStructure getStructure(long structureId) throws PortalException {
			return getDDMStructure(structureId);
		}

		@Override
		public List<DDMStructure> getStructures(long groupId, long classNameId) {
			return Store.list(DDMStructure.class, "groupId", groupId, "classNameId", classNameId);
		}

		@Override
		public List<DDMStructure> getDDMStructures(int start, int end) {
			return Store.page(Store.list(DDMStructure.class), start, end);
		}

		@Override
		public DDMStructure updateDDMStructure(DDMStructure ddmStructure) {
			return Store.update(ddmStructure);
		}

	}

	public static class DDMTemplateLocalServiceStandIn extends DDMTemplateLocalServiceWrapper {

		public DDMTemplateLocalServiceStandIn() {
			super(null);
		}

		@Override
		public DDMTemplate deleteDDMTemplate(DDMTemplate ddmTemplate) {
			return Store.remove(ddmTemplate);
		}

		@Override
		public DDMTemplate deleteDDMTemplate(long templateId) throws PortalException {
			return Store.remove(getDDMTemplate(templateId));
		}

		@Override
		public com.liferay.portal.kernel.dao.orm.DynamicQuery dynamicQuery() {
			return com.liferay.portal.kernel.dao.orm.DynamicQueryFactoryUtil.forClass(DDMTemplate.class, (ClassLoader)null);
		}

		@Override
		public <T> List<T> dynamicQuery(com.liferay.portal.kernel.dao.orm.DynamicQuery dynamicQuery) {
			return (List<T>)UtilStandIns.list(DDMTemplate.class, dynamicQuery);
		}

		@Override
		public DDMTemplate fetchDDMTemplate(long templateId) {
			return Store.get(DDMTemplate.class, templateId);
		}

		@Override
		public DDMTemplate fetchTemplate(long templateId) {
			return fetchDDMTemplate(templateId);
		}

		@Override
		public DDMTemplate getDDMTemplate(long templateId) throws PortalException {
			return PortalServices.found(fetchDDMTemplate(templateId), DDMTemplate.class, templateId);
		}

		@Override
		public List<DDMTemplate> getDDMTemplates(int start, int end) {
			return Store.page(Store.list(DDMTemplate.class), start, end);
		}

		@Override
		public List<DDMTemplate> getTemplates(long classPK) {
			return Store.list(DDMTemplate.class, "classPK", classPK);
		}

		@Override
		public List<DDMTemplate> getTemplates(long groupId, long classNameId) {
			return Store.list(DDMTemplate.class, "groupId", groupId, "classNameId", classNameId);
		}

		@Override
		public List<DDMTemplate> getTemplates(long groupId, long classNameId, long classPK) {
			return Store.list(DDMTemplate.class, "groupId", groupId, "classNameId", classNameId, "classPK", classPK);
		}

		@Override
		public List<DDMTemplate> getTemplatesByClassPK(long groupId, long classPK) {
			return Store.list(DDMTemplate.class, "groupId", groupId, "classPK", classPK);
		}

		@Override
		public DDMTemplate updateDDMTemplate(DDMTemplate ddmTemplate) {
			return Store.update(ddmTemplate);
		}

	}

	public static class DDMTemplateLinkLocalServiceStandIn extends DDMTemplateLinkLocalServiceWrapper {

		public DDMTemplateLinkLocalServiceStandIn() {
			super(null);
		}

		@Override
		public DDMTemplateLink updateTemplateLink(long classNameId, long classPK, long templateId) {
			DDMTemplateLink ddmTemplateLink = Store.first(DDMTemplateLink.class, "classNameId", classNameId, "classPK", classPK);
			if (ddmTemplateLink == null) {
				return Store.add(DDMTemplateLink.class, "classNameId", classNameId, "classPK", classPK, "templateId", templateId);
			}
			ddmTemplateLink.setTemplateId(templateId);
			return Store.update(ddmTemplateLink);
		}

	}

	public static class JournalArticleLocalServiceStandIn extends JournalArticleLocalServiceWrapper {

		public static JournalArticle latest(List<JournalArticle> journalArticles) {
			return journalArticles.stream().max(Comparator.comparingDouble(JournalArticle::getVersion)).orElse(null);
		}

		public JournalArticleLocalServiceStandIn() {
			super(null);
		}

		@Override
		public JournalArticle addArticle(long userId, long groupId, long folderId, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, String content, String ddmStructureKey, String ddmTemplateKey, ServiceContext serviceContext) {
			JournalArticle journalArticle = Model.create(JournalArticle.class, new LinkedHashMap<>());
			journalArticle.setGroupId(groupId);
			journalArticle.setCompanyId(Store.get(com.liferay.portal.kernel.model.Group.class, groupId).getCompanyId());
			journalArticle.setUserId(userId);
			journalArticle.setFolderId(folderId);
			journalArticle.setArticleId(String.valueOf(Store.increment()));
			journalArticle.setTitleMap(titleMap);
			journalArticle.setDescriptionMap(descriptionMap);
			journalArticle.setContent(content);
			journalArticle.setDDMStructureKey(ddmStructureKey);
			journalArticle.setDDMTemplateKey(ddmTemplateKey);
			journalArticle.setUrlTitle(FriendlyURLNormalizerUtil.normalize(titleMap.get(LocaleUtil.getSiteDefault())));
			return _add(journalArticle, null);
		}

		@Override
		public JournalArticle copyArticle(long userId, long groupId, String oldArticleId, String newArticleId, boolean autoArticleId, double version) throws PortalException {
			JournalArticle oldArticle = PortalServices.found(Store.first(JournalArticle.class, "groupId", groupId, "articleId", oldArticleId, "version", version), JournalArticle.class, 0);
			JournalArticle journalArticle = Model.create(JournalArticle.class, new LinkedHashMap<>(Model.fields(oldArticle)));
			journalArticle.setArticleId(autoArticleId ? String.valueOf(Store.increment()) : newArticleId);
			journalArticle.setUserId(userId);
			journalArticle.setUrlTitle(getUniqueUrlTitle(groupId, journalArticle.getArticleId(), oldArticle.getUrlTitle()));
			return _add(journalArticle, AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), oldArticle.getResourcePrimKey()));
		}

		@Override
		public JournalArticle deleteArticle(JournalArticle journalArticle) {
			Store.remove(journalArticle);
			if (Store.list(JournalArticle.class, "resourcePrimKey", journalArticle.getResourcePrimKey()).isEmpty()) {
				Store.remove(AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), journalArticle.getResourcePrimKey()));
			}
			return journalArticle;
		}

		@Override
		public void deleteArticle(long groupId, String articleId, ServiceContext serviceContext) {
			getArticles(groupId, articleId).forEach(this::deleteArticle);
		}

		@Override
		public void deleteArticles(long groupId) {
			getArticles(groupId).forEach(this::deleteArticle);
		}

		@Override
		public JournalArticle deleteJournalArticle(long id) throws PortalException {
			return Store.remove(PortalServices.found(fetchArticle(id), JournalArticle.class, id));
		}

		@Override
		public JournalArticle fetchArticle(long id) {
			return Store.get(JournalArticle.class, id);
		}

		@Override
		public JournalArticle fetchArticle(long groupId, String articleId) {
			return latest(getArticles(groupId, articleId));
		}

		@Override
		public JournalArticle fetchLatestArticle(long resourcePrimKey) {
			return latest(Store.list(JournalArticle.class, "resourcePrimKey", resourcePrimKey));
		}

		@Override
		public JournalArticle fetchLatestArticle(long groupId, String articleId, int status) {
			return latest(Store.list(JournalArticle.class, journalArticle -> (journalArticle.getGroupId() == groupId) && journalArticle.getArticleId().equals(articleId) && ((status == WorkflowConstants.STATUS_ANY) || (journalArticle.getStatus() == status))));
		}

		@Override
		public List<JournalArticle> getArticles(long groupId) {
			return Store.list(JournalArticle.class, "groupId", groupId);
		}

		@Override
		public List<JournalArticle> getArticles(long groupId, long folderId) {
			return Store.list(JournalArticle.class, "groupId", groupId, "folderId", folderId);
		}

		@Override
		public List<JournalArticle> getArticles(long groupId, String articleId) {
			return Store.list(JournalArticle.class, "groupId", groupId, "articleId", articleId);
		}

		@Override
		public List<JournalArticle> getJournalArticles(int start, int end) {
			return Store.page(Store.list(JournalArticle.class), start, end);
		}

		@Override
		public List<JournalArticle> getStructureArticles(long groupId, String ddmStructureKey) {
			return Store.list(JournalArticle.class, "groupId", groupId, "ddmStructureKey", ddmStructureKey);
		}

		@Override
		public List<JournalArticle> getStructureArticles(String[] ddmStructureKeys) {
			return Store.list(JournalArticle.class, journalArticle -> Arrays.asList(ddmStructureKeys).contains(journalArticle.getDDMStructureKey()));
		}

		@Override
		public String getUniqueUrlTitle(long groupId, String articleId, String urlTitle) {
			List<String> urlTitles = new ArrayList<>();
			Store.list(JournalArticle.class, journalArticle -> (journalArticle.getGroupId() == groupId) && !journalArticle.getArticleId().equals(articleId)).forEach(journalArticle -> urlTitles.add(journalArticle.getUrlTitle()));
			String uniqueUrlTitle = urlTitle;
			for (int i = 1; urlTitles.contains(uniqueUrlTitle); i++) {
				uniqueUrlTitle = urlTitle + "-" + i;
			}
			return uniqueUrlTitle;
		}

		@Override
		public boolean isLatestVersion(long groupId, String articleId, double version) {
			JournalArticle journalArticle = fetchArticle(groupId, articleId);
			return (journalArticle != null) && (journalArticle.getVersion() == version);
		}

		@Override
		public JournalArticle updateContent(long groupId, String articleId, double version, String content) throws PortalException {
			JournalArticle journalArticle = PortalServices.found(Store.first(JournalArticle.class, "groupId", groupId, "articleId", articleId, "version", version), JournalArticle.class, 0);
			journalArticle.setContent(content);
			return Store.update(journalArticle);
		}

		@Override
		public JournalArticle updateJournalArticle(JournalArticle journalArticle) {
			return Store.update(journalArticle);
		}

		@Override
		public JournalArticle updateStatus(long userId, JournalArticle journalArticle, int status, String articleURL, ServiceContext serviceContext, Map<String, Serializable> workflowContext) {
			// Only the status, the user who set it and its date change here. The portal's
			// updateStatus also updates the article's asset entry.
			journalArticle.setStatus(status);
			journalArticle.setStatusByUserId(userId);
			journalArticle.setStatusDate(new Date());
			return Store.update(journalArticle);
		}

		/**
		 * Stores a new article, version 1, with its asset entry (carrying the categories and tags of
		 * the given one).
		 */
		private JournalArticle _add(JournalArticle journalArticle, AssetEntry assetEntry) {
			Map<String, Object> fields = Model.fields(journalArticle);
			fields.remove("id");
			fields.put("resourcePrimKey", Store.increment());
			fields.put("version", 1.0);
			fields.put("status", WorkflowConstants.STATUS_APPROVED);
			fields.put("createDate", new Date());
			fields.put("displayDate", new Date());
			journalArticle = Store.add(JournalArticle.class, fields);
			DDMStructure ddmStructure = journalArticle.getDDMStructure();
			Store.add(AssetEntry.class, "groupId", journalArticle.getGroupId(), "companyId", journalArticle.getCompanyId(), "classNameId", ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class),
				"classPK", journalArticle.getResourcePrimKey(), "classTypeId", (ddmStructure == null) ? 0 : ddmStructure.getStructureId(), "title", Model.get(journalArticle, "title"),
				"categoryIds", (assetEntry == null) ? new ArrayList<>() : Store.values(assetEntry, "categoryIds"), "tagIds", (assetEntry == null) ? new ArrayList<>() : Store.values(assetEntry, "tagIds"));
			return journalArticle;
		}

	}

	public static class ResourcePermissionLocalServiceStandIn extends ResourcePermissionLocalServiceWrapper {

		public ResourcePermissionLocalServiceStandIn() {
			super(null);
		}

		@Override
		public List<ResourcePermission> getResourcePermissions(long companyId, String name, int scope, String primKey) {
			return Store.list(ResourcePermission.class, "companyId", companyId, "name", name, "scope", scope, "primKey", primKey);
		}

		@Override
		public void removeResourcePermission(long companyId, String name, int scope, String primKey, long roleId, String actionId) {
			ResourcePermission resourcePermission = Store.first(ResourcePermission.class, "companyId", companyId, "name", name, "scope", scope, "primKey", primKey, "roleId", roleId);
			if (resourcePermission != null) {
				Store.values(resourcePermission, "actionIds").remove(actionId);
				Store.update(resourcePermission);
			}
		}

		@Override
		public void setResourcePermissions(long companyId, String name, int scope, String primKey, long roleId, String[] actionIds) {
			ResourcePermission resourcePermission = Store.first(ResourcePermission.class, "companyId", companyId, "name", name, "scope", scope, "primKey", primKey, "roleId", roleId);
			if (resourcePermission == null) {
				resourcePermission = Store.add(ResourcePermission.class, "companyId", companyId, "name", name, "scope", scope, "primKey", primKey, "roleId", roleId);
			}
			Model.fields(resourcePermission).put("actionIds", new ArrayList<>(Arrays.asList(actionIds)));
			Store.update(resourcePermission);
		}

	}

	/**
	 * An article's main friendly URLs (its resource's entry) are held in the field "friendlyURL" of
	 * each of its versions, which getFriendlyURLMap reads; a URL that another article of the group holds
	 * is refused.
	 */
	public static class FriendlyURLEntryLocalServiceStandIn extends FriendlyURLEntryLocalServiceWrapper {

		public FriendlyURLEntryLocalServiceStandIn() {
			super(null);
		}

		@Override
		public FriendlyURLEntry addFriendlyURLEntry(long groupId, long classNameId, long classPK, Map<String, String> urlTitleMap, ServiceContext serviceContext) throws PortalException {
			for (JournalArticle journalArticle : Store.list(JournalArticle.class, "groupId", groupId)) {
				if ((journalArticle.getResourcePrimKey() != classPK) && journalArticle.getFriendlyURLMap().values().stream().anyMatch(urlTitleMap::containsValue)) {
					throw new DuplicateFriendlyURLEntryException("Friendly URL " + urlTitleMap + " of article " + journalArticle.getArticleId());
				}
			}
			for (JournalArticle journalArticle : Store.list(JournalArticle.class, "resourcePrimKey", classPK)) {
				Model.fields(journalArticle).put("friendlyURL", new LinkedHashMap<>(urlTitleMap));
				Store.update(journalArticle);
			}
			Map<String, Object> fields = new LinkedHashMap<>();
			fields.put("groupId", groupId);
			fields.put("classNameId", classNameId);
			fields.put("classPK", classPK);
			// The returned entry is created but never stored, unlike the portal, which persists
			// it. The URLs live only in the articles' "friendlyURL" field.
			return Model.create(FriendlyURLEntry.class, fields);
		}

	}

	public static void register() {
		PortalStandIn.register(com.liferay.portal.kernel.service.ResourcePermissionLocalService.class, new ResourcePermissionLocalServiceStandIn());
		PortalStandIn.register(com.liferay.friendly.url.service.FriendlyURLEntryLocalService.class, new FriendlyURLEntryLocalServiceStandIn());
		PortalStandIn.register(com.liferay.asset.kernel.service.AssetCategoryLocalService.class, new AssetCategoryLocalServiceStandIn());
		PortalStandIn.register(com.liferay.asset.display.page.service.AssetDisplayPageEntryLocalService.class, new AssetDisplayPageEntryLocalServiceStandIn());
		PortalStandIn.register(com.liferay.asset.kernel.service.AssetEntryLocalService.class, new AssetEntryLocalServiceStandIn());
		PortalStandIn.register(com.liferay.asset.kernel.service.AssetEntryService.class, new AssetEntryServiceStandIn());
		PortalStandIn.register(com.liferay.asset.kernel.service.AssetTagLocalService.class, new AssetTagLocalServiceStandIn());
		PortalStandIn.register(com.liferay.asset.kernel.service.AssetVocabularyLocalService.class, new AssetVocabularyLocalServiceStandIn());
		PortalStandIn.register(com.liferay.dynamic.data.mapping.service.DDMStructureLocalService.class, new DDMStructureLocalServiceStandIn());
		PortalStandIn.register(com.liferay.dynamic.data.mapping.service.DDMTemplateLocalService.class, new DDMTemplateLocalServiceStandIn());
		PortalStandIn.register(com.liferay.dynamic.data.mapping.service.DDMTemplateLinkLocalService.class, new DDMTemplateLinkLocalServiceStandIn());
		PortalStandIn.register(com.liferay.journal.service.JournalArticleLocalService.class, new JournalArticleLocalServiceStandIn());
		Store.register(AssetCategoryProperty.class, "categoryPropertyId");
		PortalStandIn.register(com.liferay.asset.category.property.service.AssetCategoryPropertyLocalService.class, new AssetCategoryPropertyLocalServiceStandIn());
		Store.register(AssetDisplayPageEntry.class, null);
		Store.register(ResourcePermission.class, null);
		Store.register(AssetCategory.class, "categoryId");
		Store.register(AssetEntry.class, "entryId");
		Store.register(AssetTag.class, "tagId");
		Store.register(AssetVocabulary.class, "vocabularyId");
		Store.register(DDMStructure.class, "structureId");
		Store.register(DDMTemplate.class, "templateId");
		Store.register(DDMTemplateLink.class, "templateLinkId");
		Store.register(JournalArticle.class, "id");
		Model.on(AssetEntry.class, "getCategories", (assetEntry, args) -> Store.list(AssetCategory.class, assetCategory -> Store.values(assetEntry, "categoryIds").stream().anyMatch(id -> Model.convert(id, long.class).equals(assetCategory.getCategoryId()))));
		Model.on(AssetVocabulary.class, "getCategories", (assetVocabulary, args) -> Store.list(AssetCategory.class, "vocabularyId", ((AssetVocabulary)assetVocabulary).getVocabularyId()));
		Model.on(DDMStructure.class, "getTemplates", (ddmStructure, args) -> Store.list(DDMTemplate.class, "classPK", ((DDMStructure)ddmStructure).getStructureId()));
		Model.on(JournalArticle.class, "getDDMStructure", (journalArticle, args) -> {
			JournalArticle article = (JournalArticle)journalArticle;
			long companyGroupId = Model.getLong(Store.get(com.liferay.portal.kernel.model.Company.class, article.getCompanyId()), "groupId");
			return Store.list(DDMStructure.class, "structureKey", article.getDDMStructureKey()).stream().filter(ddmStructure -> (ddmStructure.getGroupId() == article.getGroupId()) || (ddmStructure.getGroupId() == companyGroupId)).findFirst().orElse(null);
		});
		Model.on(ResourcePermission.class, "hasActionId", (resourcePermission, args) -> Store.values(resourcePermission, "actionIds").contains(args[0]));
	}

}
