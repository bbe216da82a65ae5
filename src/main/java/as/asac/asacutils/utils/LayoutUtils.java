/*
 * Administers Liferay pages (layouts) through static handlers that portlet action and resource
 * methods call. Each public handler reads the ThemeDisplay request attribute and named request
 * parameters. It then calls Liferay services to edit type settings, styles, themes, templates or
 * visibility, to remove a portlet from page columns, to set role permissions on pages and on the
 * web content shown on them, to add pages and menu items to other sites, or to export page lists.
 * Several handlers write changes only when an update parameter is true. The logger is the only
 * shared state; print builds its table through printLayouts, printLayout and tabLayout, and
 * exportLayouts builds its file with exportCSV.
 */
package as.asac.asacutils.utils;

import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetEntryServiceUtil;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.asset.kernel.service.persistence.AssetEntryQuery;
import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Image;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutConstants;
import com.liferay.portal.kernel.model.LayoutPrototype;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.model.LayoutTemplate;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.PortletPreferences;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.ResourcePermission;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.security.permission.ActionKeys;
import com.liferay.portal.kernel.service.ImageLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutPrototypeLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutSetLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutTemplateLocalServiceUtil;
import com.liferay.portal.kernel.service.OrganizationLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.servlet.ServletResponseUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.FriendlyURLNormalizerUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringBundler;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.util.comparator.LayoutComparator;
import com.liferay.site.navigation.model.SiteNavigationMenu;
import com.liferay.site.navigation.model.SiteNavigationMenuItem;
import com.liferay.site.navigation.service.SiteNavigationMenuItemLocalServiceUtil;
import com.liferay.site.navigation.service.SiteNavigationMenuLocalServiceUtil;
import com.liferay.sites.kernel.util.SitesUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ObjectUtils;

public class LayoutUtils {
	
	private static Log log = LogFactoryUtil.getLog(LayoutUtils.class);
	
	/**
	 * Changes or deletes one entry of a page's type settings, choosing the page by the plid
	 * parameter. Only keys already in the settings are visited, so a settingKey that is not there
	 * is neither added nor reported. For example, settingKey "layout-template-id" with
	 * settingValue "2_columns_i" and delete false gives an existing entry the new value; with
	 * delete true the entry is removed and settingValue is ignored.
	 */
	public static void updateLayoutSetting(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException {
		log.info("updateLayoutSetting");
		
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId  = themeDisplay.getScopeGroupId();
		long orgId  = themeDisplay.getScopeGroup().getOrganizationId();
		long companyId = themeDisplay.getScopeGroup().getCompanyId();
		long currentUserId  = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
		
		long plid = ParamUtil.getLong(actionRequest, "plid");
		String settingKey = ParamUtil.getString(actionRequest, "settingKey");
		String settingValue = ParamUtil.getString(actionRequest, "settingValue");
		boolean delete = ParamUtil.getBoolean(actionRequest, "delete", false);
		boolean update = ParamUtil.getBoolean(actionRequest, "update", false);
		
		log.info("plid: " + plid);
		log.info("settingKey: " + settingKey);
		log.info("settingValue: " + settingValue);
		log.info("delete: " + delete);
		log.info("update: " + update);
		
		// A missing or zero plid parameter reads as 0, which fails this check, so the handler
		// returns without touching anything.
		if(Validator.isNotNull(plid)) {
			Layout layout = LayoutLocalServiceUtil.fetchLayout(plid);
			if(Validator.isNotNull(layout)) {
				UnicodeProperties unicodePropertiesOrig = layout.getTypeSettingsProperties();
				// The loop walks a copy loaded from the settings text, so removing keys from the
				// original map inside the loop does not disturb the iteration over its entries.
				UnicodeProperties unicodePropertiesClone = new UnicodeProperties();
				unicodePropertiesClone.fastLoad(unicodePropertiesOrig.toString());
				for(Map.Entry<String, String> entry : unicodePropertiesClone.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					log.info("setting: {key: " + key + ", value: " + value + "}");
					
					if(Objects.equals(key, settingKey)) {
						// delete takes precedence: when it is true the matched key is removed and
						// the value from the request is never written.
						if(delete) {
							unicodePropertiesOrig.remove(key);
							continue;
						}
						unicodePropertiesOrig.put(key, settingValue);
					}
				}
				
				// Without update the edits stay on the fetched layout's in-memory properties and
				// nothing is written back. With update, the whole settings text is stored using
				// the page's group, private flag and layoutId.
				if(update) {
					LayoutLocalServiceUtil.updateLayout(
							layout.getGroupId(),
							layout.isPrivateLayout(),
							layout.getLayoutId(),
							unicodePropertiesOrig.toString());
				}
			}
		}
		
	}
	
	/**
	 * Writes the same layoutStyle type-settings entry on the page given by plid and, when children
	 * is true, on its direct children only, since getChildren does not reach grandchildren. The
	 * value is written even when the layoutStyle parameter is absent, in which case it is the
	 * empty string. An unknown plid leaves the list empty and the handler does nothing.
	 */
	public static void updateLayoutsStyle(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException {
		log.info("updateLayoutsStyle");
		
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId  = themeDisplay.getScopeGroupId();
		long orgId  = themeDisplay.getScopeGroup().getOrganizationId();
		long companyId = themeDisplay.getScopeGroup().getCompanyId();
		long currentUserId  = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
		
		String layoutStyle = ParamUtil.getString(actionRequest, "layoutStyle");
		long plid = ParamUtil.getLong(actionRequest, "plid");
		boolean children = ParamUtil.getBoolean(actionRequest, "children", false);
		boolean update = ParamUtil.getBoolean(actionRequest, "update", false);
		
		log.info("layoutStyle: " + layoutStyle);
		log.info("plid: " + plid);
		log.info("children: " + children);
		log.info("update: " + update);
		
		List<Layout> layouts = new ArrayList<Layout>();
		Layout layout = LayoutLocalServiceUtil.fetchLayout(plid);
		if(Validator.isNotNull(layout)) {
			layouts.add(layout);
			if(children) {
				layouts.addAll(layout.getChildren());
			}
		}
		
		for(Layout l : layouts) {
			// The entry is set on each page's properties before the update check, so with update
			// false the change never leaves memory.
			UnicodeProperties unicodeProperties = l.getTypeSettingsProperties();
			unicodeProperties.setProperty("layoutStyle", layoutStyle);
			
			log.info("ayout {plid: " + l.getPlid() + ", frinedlyURL: " + l.getFriendlyURL() + "}");
			
			// Persisting replaces the page's whole type-settings text with the edited properties,
			// addressed by group, private flag and layoutId.
			if(update) {
				LayoutLocalServiceUtil.updateLayout(
						l.getGroupId(),
						l.isPrivateLayout(),
						l.getLayoutId(),
						unicodeProperties.toString());
			}
		}
		
	}
	
	/**
	 * 
	 * @param actionRequest
	 * @param actionResponse
	 */
	public static void layoutCustomPermissions(ActionRequest actionRequest, ActionResponse actionResponse) {
		
		// For the page given by plid and every descendant, gives roleId the requested actionIds
		// when enabled is true, or removes each of them when it is false, all at individual scope
		// on the page's plid. Two optional passes extend the change to web content: articles shown
		// in journal content portlets on those pages, and articles matched by asset publisher
		// queries there. With update false nothing changes; each affected page and article is only
		// logged.
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		
		String journalContentPortletPortletId = "com_liferay_journal_content_web_portlet_JournalContentPortlet";
		String assetPublisherPortletPortletId = "com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet";
		// Article permissions are keyed by the article's resourcePrimKey, not by a version id, at
		// the same individual scope as the pages.
		int journalArticleScope = ResourceConstants.SCOPE_INDIVIDUAL;
		String journalArticleClassName = JournalArticle.class.getName();
		// This list lives for the whole call. Every asset publisher query on every page appends to
		// it, and the permission loop after each query goes over the whole list collected so far.
		List<JournalArticle> journalArticles = new ArrayList<JournalArticle>();
		
		long plid = ParamUtil.getLong(actionRequest, "plid");
		long roleId = ParamUtil.getLong(actionRequest, "roleId");
		String[] actionIds = ParamUtil.getStringValues(actionRequest, "actionIds");
		boolean enabled = ParamUtil.getBoolean(actionRequest, "enabled");
		boolean permissionArticlesFromJournalContent = ParamUtil.getBoolean(actionRequest, "permissionArticlesFromJournalContent");
		boolean permissionArticlesFromAssetPublisher = ParamUtil.getBoolean(actionRequest, "permissionArticlesFromAssetPublisher");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");
		
		log.info("layoutCustomPermissions");
		log.info("plid: " + plid);
		log.info("roleId: " + roleId);
		log.info("actionIds: " + StringUtil.merge(actionIds));
		log.info("enabled: " + enabled);
		log.info("permissionArticlesFromJournalContent: " + permissionArticlesFromJournalContent);
		log.info("permissionArticlesFromAssetPublisher: " + permissionArticlesFromAssetPublisher);
		log.info("update: " + update);
		
		// A missing plid or roleId reads as 0, which fails these checks and ends the call without
		// changes.
		if(Validator.isNotNull(plid) && Validator.isNotNull(roleId)) {
			
			Layout layout = LayoutLocalServiceUtil.fetchLayout(plid);
			if(Validator.isNotNull(layout)) {
				
				log.info("parentLayout {friendlyURL: " + layout.getFriendlyURL() + "}");
				
				List<Layout> layouts = new ArrayList<Layout>();
				layouts.add(layout);
				// getAllChildren adds every descendant, so the change reaches the whole subtree
				// below the chosen page, not just its direct children.
				layouts.addAll(layout.getAllChildren());
				
				String className = Layout.class.getName();
				int scope = ResourceConstants.SCOPE_INDIVIDUAL;
				// Articles only ever get or lose UPDATE, whatever actionIds the request lists for
				// the pages.
				String[] journalArticleActionIds = { ActionKeys.UPDATE };
				
				for(Layout l : layouts) {
					String primKey = String.valueOf(l.getPlid());
					
					try {
						if(update) {
							log.info("layout [UPDATE] {friendlyURL: " + l.getFriendlyURL() + "}");
							if(enabled) {
								// The enabled branch sets the role's actions on the page to the
								// array in one call. The disabled branch removes the listed
								// actions one at a time, leaving any other actions of the role in
								// place.
								ResourcePermissionLocalServiceUtil.setResourcePermissions(companyId,
										className, scope, primKey, roleId, actionIds);
							} else {
								for(String actionId : actionIds) {
									ResourcePermissionLocalServiceUtil.removeResourcePermission(
											companyId, className, scope, primKey, roleId, actionId);
								}
							}
						} else {
							log.info("layout [-] {friendlyURL: " + l.getFriendlyURL() + "}");
						}
					} catch (SystemException | PortalException e) {
						log.error(e);
					}
					
					// Each journal content portlet stores its displayed article as an assetEntryId
					// preference. The entry's classPK is passed to fetchLatestArticle as the
					// article's resource key, so the latest version of the article is the one
					// affected.
					if(permissionArticlesFromJournalContent) {
						List<PortletPreferences> portletPreferences = PreferencesUtil.getPortletPreferencesByPlidAndPortletId(l.getPlid(), journalContentPortletPortletId);
						for(PortletPreferences portletPreference : portletPreferences) {
							long ownerId = portletPreference.getOwnerId();
							int ownerType = portletPreference.getOwnerType();
							String portletId = portletPreference.getPortletId();
							// Preferences are read with the owner id, owner type and portlet id of
							// each stored row together with the current page's plid.
							javax.portlet.PortletPreferences prefs = PortletPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), ownerId, ownerType, l.getPlid(), portletId);
							
							if(Validator.isNotNull(prefs)) {
								// An absent preference becomes "" and then 0 through
								// GetterUtil.getLong.
								String assetEntryId = prefs.getValue("assetEntryId", "");
								AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchAssetEntry(GetterUtil.getLong(assetEntryId));
								if(Validator.isNotNull(assetEntry)) {
									JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchLatestArticle(assetEntry.getClassPK());
									if(Validator.isNotNull(journalArticle)) {
										String journalArticlePrimKey = String.valueOf(journalArticle.getResourcePrimKey());
											
										try {
											if(update) {
												log.info("	journalArticle [UPDATE] {urlTitle: " + journalArticle.getUrlTitle() + "}");
												if(enabled) {
													ResourcePermissionLocalServiceUtil.setResourcePermissions(companyId,
															journalArticleClassName, journalArticleScope, journalArticlePrimKey, roleId, journalArticleActionIds);
												} else {
													for(String actionId : journalArticleActionIds) {
														ResourcePermissionLocalServiceUtil.removeResourcePermission(
																companyId, journalArticleClassName, journalArticleScope, journalArticlePrimKey, roleId, actionId);
													}
												}
											} else {
												log.info("	journalArticle [-] {urlTitle: " + journalArticle.getUrlTitle() + "}");
											}
										} catch (SystemException | PortalException e) {
											log.error(e);
										}
									}
								}
							}
						}
					}
					
					// Each asset publisher instance is handled by rebuilding its saved filter as
					// an AssetEntryQuery over JournalArticle entries in the scope group, then
					// changing permissions on each article it returns.
					if(permissionArticlesFromAssetPublisher) {
						
						List<PortletPreferences> portletPreferences = PreferencesUtil.getPortletPreferencesByPlidAndPortletId(l.getPlid(), assetPublisherPortletPortletId);
						for(PortletPreferences portletPreference : portletPreferences) {
							
							long ownerId = portletPreference.getOwnerId();
							int ownerType = portletPreference.getOwnerType();
							String portletId = portletPreference.getPortletId();
							javax.portlet.PortletPreferences prefs = PortletPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), ownerId, ownerType, l.getPlid(), portletId);
							
							if(Validator.isNotNull(prefs)) {
								
								// Instances without a classTypeIds preference are skipped, so only
								// publishers limited to specific content types are rebuilt here.
								String classTypeIds = prefs.getValue("classTypeIds", "");
								
								if(Validator.isNotNull(classTypeIds)) {
									log.info("classTypeIds: " + classTypeIds);

									// Saved conditions are sorted into these eight arrays by two
									// flags: queryContains "false" selects a not- array, and
									// queryAndOperator "true" selects an all- array. For example,
									// queryName0 "assetTags", queryValues0 "news,sports",
									// queryContains0 "true" and queryAndOperator0 "false" put the
									// ids of both tags, where they exist in the scope group, into
									// anyTagIds.
									long[] allCategoryIds = {};
									long[] anyCategoryIds = {};
									long[] allTagIds = {};
									long[] anyTagIds = {};
									long[] notAllCategoryIds = {};
									long[] notAnyCategoryIds = {};
									long[] notAllTagIds = {};
									long[] notAnyTagIds = {};
									
									// The loop condition re-reads queryName at the index just
									// handled and then increments it. With queryName0 and
									// queryName1 set, the body runs for 0, 1 and 2, and stops
									// after finding queryName2 empty. The body always runs once
									// for index 0, even when no condition is saved.
									int index = 0;
									do { 
										String queryName = prefs.getValue("queryName" + index, "");
										String queryValues = prefs.getValue("queryValues" + index, "");
										String queryContains = prefs.getValue("queryContains" + index, "");
										String queryAndOperator = prefs.getValue("queryAndOperator" + index, "");
										log.info("queryName: " + queryName);
										log.info("queryValues: " + queryValues);
										log.info("queryContains: " + queryContains);
										log.info("queryAndOperator: " + queryAndOperator);
										
										if(Validator.isNotNull(queryValues)) {
											// Tag conditions store tag names, which are looked up
											// in the scope group; names with no tag there are
											// dropped. Every other queryName is treated as a list
											// of category ids parsed with GetterUtil.getLong, so a
											// non-numeric entry becomes 0.
											if(Objects.equals(queryName, "assetTags")) {
												for(String assetTagName : StringUtil.split(queryValues)) {
													AssetTag assetTag = AssetTagLocalServiceUtil.fetchTag(scopeGroupId, assetTagName);
													if(Validator.isNotNull(assetTag)) {
														// Only the exact string "false" marks a negated
														// condition; an empty or any other queryContains
														// value counts as contains. Likewise only "true" in
														// queryAndOperator selects the all- arrays.
														if(Objects.equals(queryContains, "false")) {
															if(Objects.equals(queryAndOperator, "true")) {
																notAllTagIds = ArrayUtil.append(notAllTagIds, assetTag.getTagId());
															} else {
																notAnyTagIds = ArrayUtil.append(notAnyTagIds, assetTag.getTagId());
															}
														} else if(Objects.equals(queryAndOperator, "true")) {
															allTagIds = ArrayUtil.append(allTagIds, assetTag.getTagId());
														} else {
															anyTagIds = ArrayUtil.append(anyTagIds, assetTag.getTagId());
														}
													}
												}
											} else {
												for(String assetCategoryId : StringUtil.split(queryValues)) {
													if(Objects.equals(queryContains, "false")) {
														if(Objects.equals(queryAndOperator, "true")) {
															notAllCategoryIds = ArrayUtil.append(notAllCategoryIds, GetterUtil.getLong(assetCategoryId));
														} else {
															notAnyCategoryIds = ArrayUtil.append(notAnyCategoryIds, GetterUtil.getLong(assetCategoryId));
														}
													} else if(Objects.equals(queryAndOperator, "true")) {
														allCategoryIds = ArrayUtil.append(allCategoryIds, GetterUtil.getLong(assetCategoryId));
													} else {
														anyCategoryIds = ArrayUtil.append(anyCategoryIds, GetterUtil.getLong(assetCategoryId));
													}
												}
											}
										}	
										
									} while (Validator.isNotNull(prefs.getValue("queryName" + index++, "")));
									
									try {
										// The query is restricted to the scope group and to
										// JournalArticle entries, and carries all eight tag and
										// category arrays filled above.
										AssetEntryQuery assetEntryQuery = new AssetEntryQuery();
										assetEntryQuery.setGroupIds(new long[] { scopeGroupId });
										assetEntryQuery.setClassName(JournalArticle.class.getName());
										// classTypeIds is a comma-separated list turned into
										// longs, which limits the result to those content types.
										assetEntryQuery.setClassTypeIds(GetterUtil.getLongValues(StringUtil.split(classTypeIds)));
										assetEntryQuery.setAllTagIds(allTagIds);
										assetEntryQuery.setAnyTagIds(anyTagIds);
										assetEntryQuery.setAllCategoryIds(allCategoryIds);
										assetEntryQuery.setAnyCategoryIds(anyCategoryIds);
										assetEntryQuery.setNotAllTagIds(notAllTagIds);
										assetEntryQuery.setNotAnyTagIds(notAnyTagIds);
										assetEntryQuery.setNotAllCategoryIds(notAllCategoryIds);
										assetEntryQuery.setNotAnyCategoryIds(notAnyCategoryIds);
										List<AssetEntry> assetEntries = AssetEntryServiceUtil.getEntries(assetEntryQuery);
										
										log.info("assets: " + assetEntries.size());
										// Entries are resolved to their latest article the same
										// way as in the journal content pass; entries with no
										// article are skipped.
										for(AssetEntry assetEntry : assetEntries) {
											JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchLatestArticle(assetEntry.getClassPK());
											if(Validator.isNotNull(journalArticle)) {
												journalArticles.add(journalArticle);
											}
										}
										
										for(JournalArticle journalArticle : journalArticles) {
											if(Validator.isNotNull(journalArticle)) {
												String journalArticlePrimKey = String.valueOf(journalArticle.getResourcePrimKey());
													
												try {
													if(update) {
														log.info("	journalArticle [UPDATE] {urlTitle: " + journalArticle.getUrlTitle() + "}");
														if(enabled) {
															ResourcePermissionLocalServiceUtil.setResourcePermissions(companyId,
																	journalArticleClassName, journalArticleScope, journalArticlePrimKey, roleId, journalArticleActionIds);
														} else {
															for(String actionId : journalArticleActionIds) {
																ResourcePermissionLocalServiceUtil.removeResourcePermission(
																		companyId, journalArticleClassName, journalArticleScope, journalArticlePrimKey, roleId, actionId);
															}
														}
													} else {
														log.info("	journalArticle [-] {urlTitle: " + journalArticle.getUrlTitle() + "}");
													}
												} catch (SystemException | PortalException e) {
													log.error(e);
												}
											}
										}
									} catch (PortalException e) {
										log.error(e);
									}
								}
							}
						}
					}
				}
			}
		
		}
		
	}
	
	/**
	 * Adds one new top-level page to the site of each direct child organization of the scope
	 * site's organization. A page is added only when a layoutTemplate or a page template
	 * (layoutPrototypeUuid) is supplied. An organization whose site already has a page at the same
	 * friendly URL in the chosen public or private set is skipped, so repeating the call does not
	 * duplicate pages. Each new page may also join navigation menus named in
	 * siteNavigationMenusNames, and is then given VIEW for the Guest role.
	 */
	public static void addPageToSites(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException {
		
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId  = themeDisplay.getScopeGroupId();
		long orgId  = themeDisplay.getScopeGroup().getOrganizationId();
		long companyId = themeDisplay.getScopeGroup().getCompanyId();
		long currentUserId  = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
				
		// Parent id 0 places the new page at the top level of each site.
		int parentLayoutId = 0;
		String currentUserScreenName = themeDisplay.getUser().getScreenName();
		String layoutCreateType = ParamUtil.getString(actionRequest, "layoutCreateType");
		String name = ParamUtil.getString(actionRequest, "name");
		String description = ParamUtil.getString(actionRequest, "description");
		String layoutTemplate = ParamUtil.getString(actionRequest, "layoutTemplate");
		String layoutPrototypeUuid = ParamUtil.getString(actionRequest, "layoutPrototypeUuid");
		boolean hiddenLayout = ParamUtil.getBoolean(actionRequest, "hiddenLayout", false);
		boolean privateLayout = ParamUtil.getBoolean(actionRequest, "privateLayout", false);
		boolean linkEnabled = ParamUtil.getBoolean(actionRequest, "linkEnabled", false);
		String siteNavigationMenusNames[] = ParamUtil.getStringValues(actionRequest, "siteNavigationMenusNames");
		
		// The URL is derived from the name; for example, "About Us" gives "/about-us". The same
		// URL is the key used to detect an existing page.
		String friendlyURL = "/"+ FriendlyURLNormalizerUtil.normalize(name);
		
		// Name, description and friendly URL are set only for the site default locale; the title,
		// keywords and robots maps stay empty.
		Map<Locale, String> nameMap = new HashMap<Locale,String>();
		nameMap.put(LocaleUtil.getSiteDefault(), name);
		Map<Locale, String> titleMap = new HashMap<Locale,String>();
		Map<Locale, String> descriptionMap = new HashMap<Locale,String>(); 
		descriptionMap.put(LocaleUtil.getSiteDefault(), description);
		Map<Locale, String> keywordsMap = new HashMap<Locale,String>();
		Map<Locale, String> robotsMap = new HashMap<Locale,String>(); 
		
		Map<Locale, String> friendlyURLMap = new HashMap<Locale,String>(); 
		friendlyURLMap.put(LocaleUtil.getSiteDefault(), friendlyURL);
		
		ServiceContext serviceContext = ServiceContextFactory.getInstance(Layout.class.getName(), actionRequest);
		// getOrganizations with the scope organization as parent returns its direct child
		// organizations, whose sites receive the page.
		List<Organization> organizations = OrganizationLocalServiceUtil.getOrganizations(companyId, orgId);
		LayoutPrototype layoutPrototype = LayoutPrototypeLocalServiceUtil.fetchLayoutPrototypeByUuidAndCompanyId(layoutPrototypeUuid, companyId);
		Date modifiedDate = new Date();
		
		// This one properties object is reused for every organization. When a layoutTemplate is
		// given, the same three entries are written into it each time, so every new page gets
		// identical type settings.
		UnicodeProperties typeSettingsProperties = new UnicodeProperties();
		
		log.info("name: " + name);
		log.info("hiddenLayout: " + hiddenLayout);
		log.info("privateLayout: " + privateLayout);
		log.info("linkEnabled: " + linkEnabled);
		log.info("layoutTemplate: " + layoutTemplate);
		log.info("layoutPrototypeUuid: " + layoutPrototypeUuid);
		if(Validator.isNotNull(layoutPrototype)) {
			log.info("layoutPrototype: " + layoutPrototype.getName(themeDisplay.getLocale()));
		}
		log.info("parent organization: " + themeDisplay.getScopeGroup().getName(themeDisplay.getLocale()));
		log.info("siteNavigationMenusNames: " + StringUtil.merge(siteNavigationMenusNames));
		
		if(Validator.isNotNull(layoutTemplate) || Validator.isNotNull(layoutPrototype)) {
			for(Organization organization : organizations) {
				
				Layout layout = null;
				try {
					
					log.info("organization: " + organization.getName());
					
					long organizationGroupId = organization.getGroupId();
					// When a page already exists at this URL, the organization is skipped before
					// anything is created, and the finally block then has no page to grant.
					if(Validator.isNotNull(LayoutLocalServiceUtil.fetchLayoutByFriendlyURL(organizationGroupId, privateLayout, friendlyURL))) {
						continue;
					}
					
					if(Validator.isNotNull(layoutTemplate)) {
						typeSettingsProperties.put("layout-template-id", layoutTemplate);
						typeSettingsProperties.put("privateLayout", String.valueOf(privateLayout));
						typeSettingsProperties.put("layoutPageTemplateEntryId", String.valueOf(0));
					} 
					layout = LayoutLocalServiceUtil.addLayout(currentUserId,
							organizationGroupId,
							privateLayout,
							parentLayoutId, 
							nameMap,
							titleMap,
							descriptionMap, 
							keywordsMap,
							robotsMap,
							layoutCreateType,
							typeSettingsProperties.toString(),
							hiddenLayout,
							friendlyURLMap,
							serviceContext);
					
					// With a page template, its content is applied to the new page; linkEnabled
					// controls whether the page stays linked to the template.
					if(Validator.isNotNull(layoutPrototypeUuid)) {
						SitesUtil.applyLayoutPrototype(layoutPrototype, layout, linkEnabled);
					}
					
					// Menus are matched by exact name among the organization's own menus. Each
					// match gets a top-level "layout" item that points at the new page by group,
					// uuid and private flag, titled with the page name in the request locale.
					if(Validator.isNotNull(siteNavigationMenusNames) && siteNavigationMenusNames.length > 0) {
						List<SiteNavigationMenu> siteNavigationMenus = SiteNavigationMenuLocalServiceUtil.getSiteNavigationMenus(organizationGroupId);
						for(SiteNavigationMenu siteNavigationMenu : siteNavigationMenus) {
							log.info("SiteNavigation: " + siteNavigationMenu.getName());
							
							if(ArrayUtil.contains(siteNavigationMenusNames, siteNavigationMenu.getName())) {
								log.info("Addlayout from SiteNavigation");
								long siteNavigationMenuId = siteNavigationMenu.getSiteNavigationMenuId();
								long parentSiteNavigationMenuItemId = 0;
								String type = "layout";
								UnicodeProperties typeSettings = new UnicodeProperties();
								typeSettings.setProperty("groupId", String.valueOf(organizationGroupId));
								typeSettings.setProperty("layoutUuid", layout.getUuid());
								typeSettings.setProperty("privateLayout", String.valueOf(layout.isPrivateLayout()));
								typeSettings.setProperty("title", layout.getName(locale));
								SiteNavigationMenuItemLocalServiceUtil.addSiteNavigationMenuItem(currentUserId, 
										organizationGroupId, siteNavigationMenuId, parentSiteNavigationMenuItemId, 
										type, String.valueOf(typeSettings), serviceContext);
							}
						}
					}
					
				} catch (Exception e) {
					log.error("No se pudo insertar la pagina " + name + " en la organizacion " + organization.getName());
					log.error(e);
				} finally {
					// The Guest VIEW grant runs in finally, so a page that was created gets it
					// even when applying the template or adding menu items failed.
					if(Validator.isNotNull(layout)) {
						String className = Layout.class.getName();
						String primKey = String.valueOf(layout.getPlid());
						String[] actionIds = { "VIEW" };
						Role guest = RoleLocalServiceUtil.fetchRole(companyId, "Guest");
						long roleId = guest.getRoleId();
						int scope = ResourceConstants.SCOPE_INDIVIDUAL;
						ResourcePermissionLocalServiceUtil.setResourcePermissions(companyId, className, scope, primKey, roleId, actionIds);
					}
				}
				
			}
		}		
	}
	
	/**
	 * Unlinks the scope site's public or private page set from its site template by clearing the
	 * set's layoutSetPrototypeUuid. It then clears layoutPrototypeUuid on every page of that set.
	 * A site without such a page set is left unchanged.
	 */
	public static void removeSiteTemplateReference(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException {
		
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();
		
		boolean privateLayout = ParamUtil.getBoolean(actionRequest, "privateLayout");
		
		log.info("groupId: " + groupId);
		log.info("privateLayout: " + privateLayout);
		
		LayoutSet layoutSet = LayoutSetLocalServiceUtil.fetchLayoutSet(groupId, privateLayout);
		if(Validator.isNotNull(layoutSet)) {
			
			log.info("layoutSetUuid: " + layoutSet.getLayoutSetPrototypeUuid());
			layoutSet.setLayoutSetPrototypeUuid("");
			LayoutSetLocalServiceUtil.updateLayoutSet(layoutSet);

			List<Layout> layouts = LayoutLocalServiceUtil.getLayouts(groupId, privateLayout);
			for(Layout layout : layouts) {
				log.info("layout: " + layout.getFriendlyURL());
				layout.setLayoutPrototypeUuid("");
				LayoutLocalServiceUtil.updateLayout(layout);
			}
		}
		
	}
	
	/**
	 * Copies "layout" navigation items from the menus of the site template group given by
	 * siteTemplateGroupId into the menus with the same name in the scope site. A scope-site menu
	 * that already holds any layout item is left as it is, so a second call adds nothing to menus
	 * filled by the first.
	 */
	public static void layoutMenuSiteTemplates(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {
		
		long siteTemplateGroupId = ParamUtil.getLong(actionRequest, "siteTemplateGroupId");
		
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();
		
		List<SiteNavigationMenu> menusSiteTemplate = SiteNavigationMenuLocalServiceUtil.getSiteNavigationMenus(siteTemplateGroupId);
		List<SiteNavigationMenu> menusCurrentSite = SiteNavigationMenuLocalServiceUtil.getSiteNavigationMenus(groupId);
		
		log.info("siteTemplateGroupId: " + siteTemplateGroupId);
		log.info("groupId: " + groupId);
		
		// Menus are paired by exact name. Every pair is compared, so when a name is repeated in
		// either site, each menu is paired with each same-named menu.
		for (SiteNavigationMenu menuSiteTemplate : menusSiteTemplate) {
			for (SiteNavigationMenu menuCurrentSite : menusCurrentSite) {
				if(menuSiteTemplate.getName().equals(menuCurrentSite.getName())) {
					
					List<SiteNavigationMenuItem> menuItemsSiteTemplate = SiteNavigationMenuItemLocalServiceUtil.
							getSiteNavigationMenuItems(menuSiteTemplate.getSiteNavigationMenuId());
					List<SiteNavigationMenuItem> menuItemsCurrentSiteList = SiteNavigationMenuItemLocalServiceUtil.
							getSiteNavigationMenuItems(menuCurrentSite.getSiteNavigationMenuId());
					// removeIf runs on a copy, leaving the list returned by the service untouched.
					// Only layout items count when deciding whether the menu is empty.
					List<SiteNavigationMenuItem> menuItemsCurrentSite = new ArrayList<SiteNavigationMenuItem>(menuItemsCurrentSiteList);
					
					menuItemsCurrentSite.removeIf(i -> !i.getType().equals("layout"));
					
					log.info("coincide menuSiteTemplate: " + menuSiteTemplate.getName() + " ---> menuCurrentSite: " + menuCurrentSite.getName());
					log.info("menuItemsCurrentSite size: " + menuItemsCurrentSite.size());
					
					if(menuItemsCurrentSite.size() == 0) {
						// Maps each template item id to the id of its copy, so children can be
						// attached to the copied parent. A parent not in the map, including the
						// top-level parent 0, gives null, which GetterUtil.getLong turns into 0,
						// so such an item is added at the top level. The nesting is kept only when
						// parents come before their children in the service's order.
						Map<Long, Long> siteNavigationMenuItemIds = new HashMap<Long, Long>();
						for(SiteNavigationMenuItem menuItemSiteTemplate : menuItemsSiteTemplate) {
							if(menuItemSiteTemplate.getType().equals("layout")) {
								
								long siteNavigationMenuId = menuCurrentSite.getSiteNavigationMenuId();
								// The copy keeps the template item's owner and order, and is
								// created with an empty ServiceContext.
								long userId = menuItemSiteTemplate.getUserId();
								long parentSiteNavigationMenuItemId = GetterUtil.getLong(siteNavigationMenuItemIds.get(menuItemSiteTemplate.getParentSiteNavigationMenuItemId()));
								String type = menuItemSiteTemplate.getType();
								int order = menuItemSiteTemplate.getOrder();
								ServiceContext serviceContext = new ServiceContext();
								
								UnicodeProperties typeSettings = new UnicodeProperties();
								// The template item's settings are copied, then groupId is pointed
								// at the scope site and privateLayout is forced to "false". Other
								// entries, such as layoutUuid and title, keep the template item's
								// values.
								typeSettings.fastLoad(menuItemSiteTemplate.getTypeSettings());
								typeSettings.setProperty("groupId", String.valueOf(groupId));
								typeSettings.setProperty("privateLayout", "false");
								
								SiteNavigationMenuItem siteNavigationMenuItem = SiteNavigationMenuItemLocalServiceUtil.addSiteNavigationMenuItem(userId, groupId, siteNavigationMenuId, parentSiteNavigationMenuItemId, 
										type, order, String.valueOf(typeSettings), serviceContext);
								siteNavigationMenuItemIds.put(menuItemSiteTemplate.getSiteNavigationMenuItemId(), siteNavigationMenuItem.getSiteNavigationMenuItemId());
								
								log.info("menu item: " + typeSettings.get("title"));
							}
						}
					}
					
					
				}
			}
		}
		
	}
	
	/**
	 * Gives the Guest role VIEW on every page of the scope site, at individual scope on each
	 * page's plid. The boolean layoutSet parameter is used as the private flag: true selects the
	 * private pages, and false, the default, selects the public ones. getRole throws when the
	 * company has no Guest role.
	 */
	public static void layoutPermissionGuest(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {
		
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId  = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		Role guest = RoleLocalServiceUtil.getRole(companyId, "Guest");
		
		boolean layoutSet = ParamUtil.getBoolean(actionRequest, "layoutSet", false);
		
		log.info("layoutPermissions");
		log.info("groupId: " + groupId);
		log.info("layoutSet: " + layoutSet);
		
		List<Layout> layouts = LayoutLocalServiceUtil.getLayouts(
				groupId,
				layoutSet);
		

		String className = Layout.class.getName();
		String[] actionIds = new String[] { ActionKeys.VIEW };
		long roleId = guest.getRoleId();
		int scope = ResourceConstants.SCOPE_INDIVIDUAL;
		
		for(Layout layout : layouts) {
			log.info("Asignando permisos a la pagina: " + layout.getFriendlyURL());
			String primKey = String.valueOf(layout.getPlid());
			ResourcePermissionLocalServiceUtil.setResourcePermissions(
					companyId, className, scope, primKey, roleId, actionIds);
		}
		
	}
	
	/**
	 * Delete Layouts
	 * 
	 * 
	 * @param actionRequest
	 * @param actionResponse
	 */
	public static void deleteLayouts(ActionRequest actionRequest, ActionResponse actionResponse) {
		
		// Deletes all pages of the scope site in one set. That is the private set when layoutSet
		// is exactly "private-pages", and the public set for any other value, including an absent
		// one. A service failure is logged and not rethrown.
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId  = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long currentUserId  = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
		
		String layoutSet = ParamUtil.getString(actionRequest, "layoutSet");
		boolean privateLayouts = false;
		if(ObjectUtils.equals(layoutSet, "private-pages")) {
			privateLayouts = true;
		} else {
			privateLayouts = false;
		}
		
		try {
			ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
			LayoutLocalServiceUtil.deleteLayouts(groupId, privateLayouts, serviceContext);
		} catch (PortalException e) {
			log.error(e);
		}
		
	}
	
	/**
	 * Streams a CSV of every page of the scope site in the public or private set chosen by the
	 * caller. The file name is the site's descriptive name, then the localized "private-pages" or
	 * "public-pages" label in parentheses, then ".csv". The switch has only a default branch, so
	 * every value of type yields the CSV; a missing type reads as "", not null. Errors are only
	 * logged.
	 */
	public static void exportLayouts(ResourceRequest resourceRequest, ResourceResponse resourceResponse, boolean privateLayout) {
		
		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId  = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long currentUserId  = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();

		HttpServletRequest httpRequest = PortalUtil.getHttpServletRequest(resourceRequest);
		HttpServletResponse httpResponse = PortalUtil.getHttpServletResponse(resourceResponse);
		
		String type = ParamUtil.getString(resourceRequest, "type");
		
		byte[] bytes = new byte[0];
		
		log.info("type: " + type);
		log.info("privateLayout: " + privateLayout);
		log.info("scopeGroupId: " + groupId);
		
		try {
			
			String fileName = themeDisplay.getScopeGroup().getDescriptiveName() + " (" + (privateLayout ? LanguageUtil.get(httpRequest, "private-pages") : LanguageUtil.get(httpRequest, "public-pages")) + ")";
			List<Layout> layouts = LayoutLocalServiceUtil.getLayouts(groupId, privateLayout);
			
			switch (type) {
			default:
				bytes = exportCSV(groupId, locale, layouts);
				fileName += ".csv";
				InputStream is = new ByteArrayInputStream(bytes);
				// The content type is looked up from the ".csv" file name.
				String contentType = MimeTypesUtil.getContentType(fileName);
				ServletResponseUtil.sendFile(httpRequest, httpResponse, fileName, is, contentType);
				break;
			}
			
		} catch (Exception e) {
			log.error(e);
		}
		
	}
	
	/**
	 * Removes a portlet from every column of the page given by plid. Each type-settings key
	 * starting with "column" holds a comma-separated list of portlet ids, and entries containing
	 * portletId anywhere are dropped. For example, portletId "p1" removes both "p1" and
	 * "p1_INSTANCE_abc". The page is stored only when at least one entry was dropped; errors are
	 * printed and swallowed.
	 */
	public static void deletePortletLayout(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {
		
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId  = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long currentUserId  = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
		
		long plid = ParamUtil.getLong(actionRequest, "plid");
		String portletId = ParamUtil.getString(actionRequest, "portletId");
		
		log.debug("plid: " + plid);
		log.debug("portletId: " + portletId);
		
		try {
			Layout layout = LayoutLocalServiceUtil.getLayout(plid);
			UnicodeProperties typeSettingsProperties = layout.getTypeSettingsProperties();
			
			boolean flag = false;
			
			Set<String> keys = typeSettingsProperties.keySet();
			// setProperty inside this loop only replaces values of keys already present, so the
			// key set is not changed while it is being iterated.
			for(String key : keys) {
				
				log.debug("key: " + key);
				if(StringUtil.startsWith(key, "column")) {
					
					boolean flagColumn = false;
					String[] values = StringUtil.split(typeSettingsProperties.getProperty(key));
					String[] replace = {};
					for(String value : values) {
						
						if(value.indexOf(portletId) >= 0) {
							flagColumn = true;
							flag = true;
						} else {
							replace = ArrayUtil.append(replace, value);
						}
						
					}
					
					// Only columns that lost an entry are rewritten; the other columns keep their
					// text exactly as it was.
					if(flagColumn) {
						typeSettingsProperties.setProperty(key, StringUtil.merge(replace));
					}
				}
			}
			
			log.debug("flag: " + flag);
			if(flag) {
				layout.setTypeSettingsProperties(typeSettingsProperties);
				LayoutLocalServiceUtil.updateLayout(layout);
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Layouts Hidden
	 * 
	 * 
	 * @param actionRequest
	 * @param actionResponse
	 * @throws PortalException 
	 */
	public static void layoutHidden(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {
		
		// Sets the hidden flag to the opposite of visible. With type "all", every public page of
		// the scope site is changed; otherwise the page given by plid and all its descendants are.
		// Each page is stored on its own, so a failure part way leaves earlier pages already
		// changed. A missing plid with any other type reads as 0 and changes nothing.
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId  = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		
		String type = ParamUtil.getString(actionRequest, "type");
		long plid = ParamUtil.getLong(actionRequest, "plid");
		boolean visible = ParamUtil.getBoolean(actionRequest, "visible");
		
		log.info("groupId: " + groupId);
		log.info("plid: " + plid);
		log.info("visible: " + visible);
		
		if(ObjectUtils.equals(type, "all")) {
			// Only public pages are covered here, because the private flag is fixed to false.
			List<Layout> layouts = LayoutLocalServiceUtil.getLayouts(groupId, false);
			for(Layout l : layouts) {
				log.info("Actualizando pagina: " + l.getFriendlyURL());
				l.setHidden(!visible);
				LayoutLocalServiceUtil.updateLayout(l);
			}
		} else if(Validator.isNotNull(plid)) {
			Layout layout = LayoutLocalServiceUtil.getLayout(plid);
			List<Layout> layouts = layout.getAllChildren();
			for(Layout l : layouts) {
				log.info("Actualizando pagina: " + l.getFriendlyURL());
				l.setHidden(!visible);
				LayoutLocalServiceUtil.updateLayout(l);
			}
			
			layout.setHidden(!visible);
			LayoutLocalServiceUtil.updateLayout(layout);
		}
		
	}
	
	/**
	 * Update Layout Templates
	 * Por defecto si no especificas parentLayoutId se irá por todo el sitio.
	 * 
	 * 
	 * @param actionRequest
	 * @param actionResponse
	 * @throws PortalException 
	 * @throws SystemException 
	 */
	public static void layoutTemplates(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {
		
		// Sets the theme, the layout template, or both on a group of pages. When a page with
		// layoutId parentLayoutId exists in the chosen set, its children are processed but not the
		// page itself: direct children only with level1, otherwise all descendants. When no such
		// page is found, every page of the set is processed. The site's default page is always
		// skipped. An empty themeId or layoutTemplateId leaves that part unchanged, and pages are
		// stored only with update true.
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		
		long parentLayoutId = ParamUtil.getLong(actionRequest, "parentLayoutId");
		String themeId = ParamUtil.getString(actionRequest, "themeId");
		String layoutTemplateId = ParamUtil.getString(actionRequest, "layoutTemplateId");
		boolean privateLayout = ParamUtil.getBoolean(actionRequest, "privateLayout", false);
		boolean update = ParamUtil.getBoolean(actionRequest, "update", false); 
		boolean level1 = ParamUtil.getBoolean(actionRequest, "level1", false); // true == aplica solo en el nivel 1 y no en sus hijos.
		
		Layout parentLayout = (ObjectUtils.equals(parentLayoutId, -1)) ? null : 
			LayoutLocalServiceUtil.fetchLayout(groupId, privateLayout, parentLayoutId);
		
		List<Layout> layouts = new ArrayList<Layout>();
		if(Validator.isNotNull(parentLayout)) {
			if(level1) {
				layouts = parentLayout.getChildren();					
			} else {
				layouts = parentLayout.getAllChildren();
			}
		} else {
			layouts = LayoutLocalServiceUtil.getLayouts(groupId, privateLayout);
		}
		// getDefaultPlid gives the plid of the site's default page, which the loop compares
		// against each page's plid to skip it.
		long defaultPlid = LayoutLocalServiceUtil.getDefaultPlid(groupId);
		
		for(Layout layout : layouts) {
			log.info("friendlyURL: " + layout.getFriendlyURL());
			
			if(ObjectUtils.equals(layout.getPlid(), defaultPlid)) {
				continue;
			}
			
			if(Validator.isNotNull(themeId)) {
				layout.setThemeId(themeId);
			}
			
			if(Validator.isNotNull(layoutTemplateId)) {
				UnicodeProperties typeSettings = layout.getTypeSettingsProperties();
				typeSettings.setProperty("layout-template-id", layoutTemplateId);
				layout.setTypeSettingsProperties(typeSettings);
			}
			
			if(update) {
				LayoutLocalServiceUtil.updateLayout(layout);
			}	
		}
		
	}
	
	/**
	 * Writes the layout templates available for themeId as JSON of the form
	 * {"templates":[{"id":layoutTemplateId,"name":name}, ...]}, one object per template in service
	 * order, sent with content type text/html.
	 */
	public static void getLayoutsByTheme(ResourceRequest request, ResourceResponse response) throws IOException {
		
		PrintWriter writer = response.getWriter();
		response.setContentType("text/html");
		
		String themeId = ParamUtil.getString(request, "themeId");
		
		List<LayoutTemplate> templates = LayoutTemplateLocalServiceUtil.getLayoutTemplates(themeId);
		
		JSONObject jsonTemplates = JSONFactoryUtil.createJSONObject();
		JSONArray jsonTemplateEntries = JSONFactoryUtil.createJSONArray();
		for(LayoutTemplate template : templates) {
			
			String templateThemeId = template.getThemeId();
			String layoutTemplateId = template.getLayoutTemplateId();
			String name = template.getName();
			
			JSONObject jsonTemplate = JSONFactoryUtil.createJSONObject();
				jsonTemplate.put("id", layoutTemplateId);
				jsonTemplate.put("name", name);
			jsonTemplateEntries.put(jsonTemplate);
		}
		jsonTemplates.put("templates", jsonTemplateEntries);
		
		writer.print(jsonTemplates.toString());
	}
	
	/**
	 * Writes the friendly URL of the parent of the page given by plid, finding the parent by the
	 * page's group, private flag and parentLayoutId. For a top-level page the parent id is 0, so
	 * the lookup throws, the trace is printed and nothing is written to the response.
	 */
	public static void getParentLayoutName(ResourceRequest request, ResourceResponse response) throws IOException {
		
		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();
		long plid = ParamUtil.getLong(request, "plid");
		
		log.debug("plid:" + plid);
		
		PrintWriter writer = response.getWriter();
		
		try {
			Layout layout = LayoutLocalServiceUtil.getLayout(plid);
			Layout parentLayout = LayoutLocalServiceUtil.getLayout(layout.getGroupId(), layout.isPrivateLayout(), layout.getParentLayoutId());
			String friendlyURL = parentLayout.getFriendlyURL();
			
			log.debug("friendlyURL:" + friendlyURL);
			
			writer.print(friendlyURL);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Export CSV
	 * 
	 * 
	 * @param groupId
	 * @param locale
	 * @param layouts
	 * @return
	 */
	private static byte[] exportCSV(long groupId, Locale locale, List<Layout> layouts) {
		
		// Builds a semicolon-separated table: one header row, then one row per page in list order.
		// Each field is followed by ";", so every line ends with a separator before the newline.
		// Values are written as they are, without quoting.
		StringBuffer data = new StringBuffer();
		
		data.append("layoutId" + ";");
		data.append("parentLayoutId" + ";");
		data.append("Name" + ";");
		data.append("Title" + ";");
		data.append("Description" + ";");
		data.append("FriendlyUrl" + ";");
		data.append("Type" + ";");
		data.append("layout-template-id" + ";");
		data.append("Visible" + ";");
		data.append("PrivateLayout" + ";");
		data.append("Icon" + ";");
		data.append("Image" + ";");
		data.append("Background" + ";");
		data.append("\n");
		for(Layout layout : layouts) {
			
			log.debug(layout.getName(locale));
			
			data.append(String.valueOf(layout.getLayoutId()) + ";");
			// A top-level page has parentLayoutId 0, which leaves this field empty; a child of the
			// page with layoutId 3 gets "3".
			data.append(((Validator.isNotNull(layout.getParentLayoutId())) ? String.valueOf(layout.getParentLayoutId()) : "") + ";");
			data.append(layout.getName(locale) + ";");
			data.append(layout.getTitle(locale) + ";");
			data.append(layout.getDescription(locale) + ";");
			data.append(layout.getFriendlyURL() + ";");
			data.append(layout.getType() + ";");
			data.append(layout.getTypeSettingsProperty("layout-template-id") + ";");
			// The Visible column is the inverse of the hidden flag.
			data.append(String.valueOf(!layout.isHidden()) + ";");
			data.append(String.valueOf(layout.isPrivateLayout()) + ";");
			
			long iconImageId = layout.getIconImageId();
			Image layoutIconImage = ImageLocalServiceUtil.fetchImage(iconImageId);
			
			// The Icon column is always written empty.
			String layoutIcon = "";
			data.append(layoutIcon + ";");
			
			// Image and Background hold the file name of the document whose uuid is stored in the
			// page settings, looked up in the exported group. A missing or unmatched uuid leaves
			// the field empty.
			String layoutImageUuid = layout.getTypeSettingsProperty("image");
			DLFileEntry imageDLFileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntryByUuidAndGroupId(layoutImageUuid, groupId);
			String layoutImage = Validator.isNotNull(imageDLFileEntry) ? imageDLFileEntry.getFileName() : "";
			data.append(layoutImage + ";");
			
			String layoutBackgroundUuid = layout.getTypeSettingsProperty("layoutBackgroundUuid");
			DLFileEntry backgroundDLFileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntryByUuidAndGroupId(layoutBackgroundUuid, groupId);
			String layoutBackground = Validator.isNotNull(backgroundDLFileEntry) ? backgroundDLFileEntry.getFileName() : "";
			data.append(layoutBackground + ";");
			
			data.append("\n");
		}
		
		// getBytes without a charset encodes with the platform default charset.
		return data.toString().getBytes();
	}
	
	/**
	 * getNextLayoutId
	 * 
	 * 
	 * @param groupId
	 * @param privateLayout
	 * @return
	 */
	private static long getNextLayoutId(long groupId, boolean privateLayout) {
		
		// Draws the next layoutId from the per-set counter. When the counter hands out 1, the
		// value is instead taken from the first layout in LayoutComparator order, and the counter
		// is reset to it. For example, with that layout at layoutId 12 the result is 13, and the
		// counter continues from 13. A set without layouts keeps 1.
		long nextLayoutId = CounterLocalServiceUtil.increment(getCounterName(groupId, privateLayout));
		
		if (nextLayoutId == 1) {
			List<Layout> layouts = LayoutLocalServiceUtil.getLayouts(groupId, privateLayout, 0, 1, new LayoutComparator());
			
			if (!layouts.isEmpty()) {
				Layout layout = layouts.get(0);
				
				// nextLayoutId = {latest layoutId} + 1
				
				nextLayoutId = layout.getLayoutId() + 1;
				
				CounterLocalServiceUtil.reset(getCounterName(groupId, privateLayout), nextLayoutId);
			}
		}
		
		return nextLayoutId;
	}
	
	/**
	 * getCounterName
	 * 
	 * 
	 * @param groupId
	 * @param privateLayout
	 * @return
	 */
	private static String getCounterName(long groupId, boolean privateLayout) {
		// Joins the Layout class name, groupId and private flag with "#", for example
		// "com.liferay.portal.kernel.model.Layout#20123#false". The capacity 5 matches the five
		// appended parts.
		StringBundler sb = new StringBundler(5);
		
		sb.append(Layout.class.getName());
		sb.append(StringPool.POUND);
		sb.append(groupId);
		sb.append(StringPool.POUND);
		sb.append(privateLayout);
		
		return sb.toString();
	}
	
	
	/**
	 * Print
	 * 
	 * 
	 * @param companyId
	 * @param groupId
	 * @param privateLayout
	 * @param locale
	 * @return
	 */
	public static String print(long companyId, long groupId, boolean privateLayout, Locale locale) {
		
		// Returns an HTML table with one row per visible page of the set. It starts at the
		// top-level pages and lists each page's children below it, indented by one dash per
		// ancestor. The Roles column names the roles with subtype "branch" that hold UPDATE on the
		// page at individual scope.
		String list = "<table class=\"table\">";
		list += "<thead><tr><th>Pagina</th><th>Roles</th></tr></thead>";
		list += "<tbody>";
		
		String className = Layout.class.getName();
		int scope = ResourceConstants.SCOPE_INDIVIDUAL;
		
		// DEFAULT_PARENT_LAYOUT_ID selects the top-level pages; deeper levels are reached through
		// the printLayouts recursion.
		List<Layout> layouts = LayoutLocalServiceUtil.getLayouts(groupId, privateLayout, LayoutConstants.DEFAULT_PARENT_LAYOUT_ID);
		String actionId = ActionKeys.UPDATE;
		
		list += printLayouts(layouts, companyId, className, scope, actionId, locale);
		
		list += "</tbody></table>";
		
		return list;
	}
	
	/**
	 * PrintLayouts
	 * 
	 * @param layouts
	 * @param companyId
	 * @param className
	 * @param scope
	 * @param actionId
	 * @param locale
	 * @return
	 */
	private static String printLayouts(List<Layout> layouts, long companyId, String className, int scope, String actionId, Locale locale) {
		
		// Emits rows depth-first, each page before its children. A hidden page is skipped together
		// with its whole subtree, because the continue comes before the recursion, so a visible
		// child of a hidden page never appears.
		String list = "";
		
		for(Layout layout : layouts) {
			
			if(layout.isHidden()) continue;
			
			list += printLayout(layout, companyId, className, scope, actionId, locale);
			
			if(layout.hasChildren()) {
				list += printLayouts(layout.getChildren(), companyId, className, scope, actionId, locale);
			}
		}
		
		return list;
		
	}
	
	/**
	 * PrintLayout
	 * 
	 * @param layout
	 * @param companyId
	 * @param className
	 * @param scope
	 * @param actionId
	 * @param locale
	 * @return
	 */
	private static String printLayout(Layout layout, long companyId, String className, int scope, String actionId, Locale locale) {
		
		// Collects role names from every individual-scope permission row of the page that includes
		// actionId, keeping only roles whose subtype is exactly "branch"; roles that cannot be
		// fetched are skipped. The row shows the indent, name and plid, such as "-- Contact
		// (20456)", then the role names joined with commas, such as "RoleA,RoleB".
		String list = "";
		
		String primKey = String.valueOf(layout.getPlid());
		String[] roles = {};
		
		List<ResourcePermission> resourcePermissions = ResourcePermissionLocalServiceUtil.getResourcePermissions(companyId, className, scope, primKey);
		for(ResourcePermission resourcePermission : resourcePermissions) {
	   	 
			long roleId = resourcePermission.getRoleId();
			boolean hasActionId = resourcePermission.hasActionId(actionId);
			
			if(hasActionId) {
				Role role =  RoleLocalServiceUtil.fetchRole(roleId);
				if(Validator.isNotNull(role) && Objects.equals(role.getSubtype(), "branch")) {
					roles = ArrayUtil.append(roles, role.getName());
				}
			}
		}
		
		// This string only feeds the debug log; the table row below is built separately.
		String page = tabLayout(layout) + layout.getName(locale) + " -> " + StringUtil.merge(roles);
		log.debug(page);
		
		list += "<tr><td>" + tabLayout(layout) + " " + layout.getName(locale) + " (" + layout.getPlid() + ")" + "</td><td>" + StringUtil.merge(roles) + "</td></tr>";
		
		return list;
		
	}
	
	/**
	 * tabLayout
	 * 
	 * @param layout
	 * @return
	 */
	private static String tabLayout(Layout layout) {
		
		// Gives one "-" per ancestor: a top-level page gets "", and a grandchild of a top-level
		// page gets "--". If the ancestors cannot be read, the indent is empty.
		String tab = "";
		
		try {
			List<Layout> ancestors = layout.getAncestors();
			int size = ancestors.size();
			
			for(int i = 0; i < size; i++) {
				tab += "-";
			}
		} catch (PortalException e) {
		}
		
		return tab;
	}
	

}
