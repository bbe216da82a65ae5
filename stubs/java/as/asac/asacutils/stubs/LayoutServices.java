// Portal stand-in (stubs/): stands in for the portal's page services.
package as.asac.asacutils.stubs;

import com.liferay.portal.kernel.exception.NoSuchLayoutException;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.Image;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutPrototype;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.model.LayoutTemplate;
import com.liferay.portal.kernel.model.PortletPreferences;
import com.liferay.portal.kernel.service.ImageLocalServiceWrapper;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceWrapper;
import com.liferay.portal.kernel.service.LayoutPrototypeLocalServiceWrapper;
import com.liferay.portal.kernel.service.LayoutSetLocalServiceWrapper;
import com.liferay.portal.kernel.service.LayoutTemplateLocalServiceWrapper;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceWrapper;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.OrderByComparator;
import com.liferay.site.navigation.model.SiteNavigationMenu;
import com.liferay.site.navigation.model.SiteNavigationMenuItem;
import com.liferay.site.navigation.service.SiteNavigationMenuItemLocalServiceWrapper;
import com.liferay.site.navigation.service.SiteNavigationMenuLocalServiceWrapper;
import com.liferay.sites.kernel.util.Sites;
import com.liferay.sites.kernel.util.SitesUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the portal's page services: pages (their tree, type settings and page template link),
 * page sets, page templates, layout templates of a theme, SitesUtil.applyLayoutPrototype, site
 * navigation menus and their items, portlet preferences and images, on the in-memory Store.
 */
public class LayoutServices {

	public static class ImageLocalServiceStandIn extends ImageLocalServiceWrapper {

		public ImageLocalServiceStandIn() {
			super(null);
		}

		@Override
		public Image fetchImage(long imageId) {
			return Store.get(Image.class, imageId);
		}

	}

	public static class LayoutLocalServiceStandIn extends LayoutLocalServiceWrapper {

		public LayoutLocalServiceStandIn() {
			super(null);
		}

		/**
		 * Unlike the portal's service, this ignores keywords, robots and the service context, sets
		 * no priority and validates nothing. The friendly URL is the map's first value, whatever
		 * its locale, and an empty friendly URL map throws NoSuchElementException.
		 */
		@Override
		public Layout addLayout(long userId, long groupId, boolean privateLayout, long parentLayoutId, Map<Locale, String> nameMap, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, Map<Locale, String> keywordsMap, Map<Locale, String> robotsMap, String type, String typeSettings, boolean hidden, Map<Locale, String> friendlyURLMap, ServiceContext serviceContext) {
			Layout layout = Model.create(Layout.class, new LinkedHashMap<>());
			layout.setUuid(UUID.randomUUID().toString());
			layout.setUserId(userId);
			layout.setGroupId(groupId);
			layout.setCompanyId(Store.get(com.liferay.portal.kernel.model.Group.class, groupId).getCompanyId());
			layout.setPrivateLayout(privateLayout);
			layout.setLayoutId(Store.list(Layout.class, "groupId", groupId, "privateLayout", privateLayout).stream().mapToLong(Layout::getLayoutId).max().orElse(0) + 1);
			layout.setParentLayoutId(parentLayoutId);
			layout.setNameMap(nameMap);
			layout.setTitleMap(titleMap);
			layout.setDescriptionMap(descriptionMap);
			layout.setType(type);
			layout.setTypeSettings(typeSettings);
			layout.setHidden(hidden);
			layout.setFriendlyURL(friendlyURLMap.values().iterator().next());
			return Store.add(Layout.class, Model.fields(layout));
		}

		/**
		 * Only the page rows are removed. The portal's service also deletes what belongs to the
		 * pages, such as their portlet preferences.
		 */
		@Override
		public void deleteLayouts(long groupId, boolean privateLayout, ServiceContext serviceContext) {
			getLayouts(groupId, privateLayout).forEach(Store::remove);
		}

		@Override
		public Layout fetchLayout(long groupId, boolean privateLayout, long layoutId) {
			return Store.first(Layout.class, "groupId", groupId, "privateLayout", privateLayout, "layoutId", layoutId);
		}

		@Override
		public Layout fetchLayoutByFriendlyURL(long groupId, boolean privateLayout, String friendlyURL) {
			return Store.first(Layout.class, "groupId", groupId, "privateLayout", privateLayout, "friendlyURL", friendlyURL);
		}

		/**
		 * Looks only at public top-level pages and gives 0 if there are none. The portal's service
		 * falls back to private top-level pages.
		 */
		@Override
		public long getDefaultPlid(long groupId) {
			List<Layout> layouts = getLayouts(groupId, false, 0);
			return layouts.isEmpty() ? 0 : layouts.get(0).getPlid();
		}

		@Override
		public Layout getLayout(long groupId, boolean privateLayout, long layoutId) throws PortalException {
			return PortalServices.found(fetchLayout(groupId, privateLayout, layoutId), Layout.class, layoutId);
		}

		@Override
		public List<Layout> getLayouts(long groupId, boolean privateLayout, int start, int end, OrderByComparator<Layout> orderByComparator) {
			return Store.page(getLayouts(groupId, privateLayout), start, end, orderByComparator);
		}

		@Override
		public List<Layout> getLayouts(long groupId, boolean privateLayout, long parentLayoutId) {
			return _ordered(Store.list(Layout.class, "groupId", groupId, "privateLayout", privateLayout, "parentLayoutId", parentLayoutId));
		}

		@Override
		public Layout fetchLayout(long plid) {
			return Store.get(Layout.class, plid);
		}

		@Override
		public Layout getLayout(long plid) throws PortalException {
			Layout layout = fetchLayout(plid);
			if (layout == null) {
				throw new NoSuchLayoutException("No Layout exists with the primary key " + plid);
			}
			return layout;
		}

		@Override
		public List<Layout> getLayouts(int start, int end) {
			return Store.page(Store.list(Layout.class), start, end);
		}

		@Override
		public List<Layout> getLayouts(long groupId, boolean privateLayout) {
			return _ordered(Store.list(Layout.class, "groupId", groupId, "privateLayout", privateLayout));
		}

		@Override
		public Layout updateLayout(Layout layout) {
			return Store.update(layout);
		}

		@Override
		public Layout updateLayout(long groupId, boolean privateLayout, long layoutId, String typeSettings) throws PortalException {
			Layout layout = getLayout(groupId, privateLayout, layoutId);
			layout.setTypeSettings(typeSettings);
			return Store.update(layout);
		}

	}

	public static class LayoutPrototypeLocalServiceStandIn extends LayoutPrototypeLocalServiceWrapper {

		public LayoutPrototypeLocalServiceStandIn() {
			super(null);
		}

		@Override
		public LayoutPrototype fetchLayoutPrototypeByUuidAndCompanyId(String uuid, long companyId) {
			return Store.first(LayoutPrototype.class, "uuid", uuid, "companyId", companyId);
		}

		@Override
		public List<LayoutPrototype> getLayoutPrototypes(int start, int end) {
			return Store.page(Store.list(LayoutPrototype.class), start, end);
		}

	}

	public static class LayoutSetLocalServiceStandIn extends LayoutSetLocalServiceWrapper {

		public LayoutSetLocalServiceStandIn() {
			super(null);
		}

		@Override
		public LayoutSet fetchLayoutSet(long groupId, boolean privateLayout) {
			return Store.first(LayoutSet.class, "groupId", groupId, "privateLayout", privateLayout);
		}

		@Override
		public LayoutSet updateLayoutSet(LayoutSet layoutSet) {
			return Store.update(layoutSet);
		}

	}

	public static class LayoutTemplateLocalServiceStandIn extends LayoutTemplateLocalServiceWrapper {

		public LayoutTemplateLocalServiceStandIn() {
			super(null);
		}

		@Override
		public List<LayoutTemplate> getLayoutTemplates(String themeId) {
			return Store.list(LayoutTemplate.class, "themeId", themeId);
		}

	}

	public static class PortletPreferencesLocalServiceStandIn extends PortletPreferencesLocalServiceWrapper {

		public PortletPreferencesLocalServiceStandIn() {
			super(null);
		}

		@Override
		public void deletePortletPreferences(long ownerId, int ownerType, long plid, String portletId) {
			Store.remove(_fetch(ownerId, ownerType, plid, portletId));
		}

		@Override
		public <T> List<T> dynamicQuery(com.liferay.portal.kernel.dao.orm.DynamicQuery dynamicQuery) {
			return (List<T>)UtilStandIns.list(PortletPreferences.class, dynamicQuery);
		}

		@Override
		public List<PortletPreferences> getPortletPreferencesByPlid(long plid) {
			return Store.list(PortletPreferences.class, "plid", plid);
		}

		/**
		 * The preferences of a portlet on a page, backed by the stored row: store() writes them back.
		 */
		@Override
		public javax.portlet.PortletPreferences getPreferences(long companyId, long ownerId, int ownerType, long plid, String portletId) {
			// The portal adds a row with default preferences when none exists. Here no row is
			// stored until store() is called, and companyId is ignored.
			PortletPreferences portletPreferences = _fetch(ownerId, ownerType, plid, portletId);
			Map<String, Object> values = (portletPreferences == null) ? new LinkedHashMap<>() : new LinkedHashMap<>((Map<String, Object>)Model.get(portletPreferences, "preferences"));
			return UtilStandIns.preferences(values, () -> updatePreferences(ownerId, ownerType, plid, portletId, values));
		}

		@Override
		public PortletPreferences updatePreferences(long ownerId, int ownerType, long plid, String portletId, javax.portlet.PortletPreferences preferences) {
			Map<String, Object> values = new LinkedHashMap<>();
			preferences.getMap().forEach((name, value) -> values.put(name, new ArrayList<>(java.util.Arrays.asList(value))));
			return updatePreferences(ownerId, ownerType, plid, portletId, values);
		}

		private PortletPreferences _fetch(long ownerId, int ownerType, long plid, String portletId) {
			return Store.first(PortletPreferences.class, "ownerId", ownerId, "ownerType", ownerType, "plid", plid, "portletId", portletId);
		}

		private PortletPreferences updatePreferences(long ownerId, int ownerType, long plid, String portletId, Map<String, Object> values) {
			PortletPreferences portletPreferences = _fetch(ownerId, ownerType, plid, portletId);
			if (portletPreferences == null) {
				return Store.add(PortletPreferences.class, "ownerId", ownerId, "ownerType", ownerType, "plid", plid, "portletId", portletId, "preferences", values);
			}
			Model.fields(portletPreferences).put("preferences", values);
			return Store.update(portletPreferences);
		}

	}

	public static class SiteNavigationMenuItemLocalServiceStandIn extends SiteNavigationMenuItemLocalServiceWrapper {

		public SiteNavigationMenuItemLocalServiceStandIn() {
			super(null);
		}

		@Override
		public SiteNavigationMenuItem addSiteNavigationMenuItem(long userId, long groupId, long siteNavigationMenuId, long parentSiteNavigationMenuItemId, String type, int order, String typeSettings, ServiceContext serviceContext) {
			return Store.add(SiteNavigationMenuItem.class, "userId", userId, "groupId", groupId, "siteNavigationMenuId", siteNavigationMenuId, "parentSiteNavigationMenuItemId", parentSiteNavigationMenuItemId, "type", type, "order", order, "typeSettings", typeSettings);
		}

		@Override
		public SiteNavigationMenuItem addSiteNavigationMenuItem(long userId, long groupId, long siteNavigationMenuId, long parentSiteNavigationMenuItemId, String type, String typeSettings, ServiceContext serviceContext) {
			return addSiteNavigationMenuItem(userId, groupId, siteNavigationMenuId, parentSiteNavigationMenuItemId, type, getSiteNavigationMenuItems(siteNavigationMenuId).size(), typeSettings, serviceContext);
		}

		@Override
		public List<SiteNavigationMenuItem> getSiteNavigationMenuItems(long siteNavigationMenuId) {
			return Store.list(SiteNavigationMenuItem.class, "siteNavigationMenuId", siteNavigationMenuId);
		}

	}

	public static class SiteNavigationMenuLocalServiceStandIn extends SiteNavigationMenuLocalServiceWrapper {

		public SiteNavigationMenuLocalServiceStandIn() {
			super(null);
		}

		@Override
		public List<SiteNavigationMenu> getSiteNavigationMenus(int start, int end) {
			return Store.page(Store.list(SiteNavigationMenu.class), start, end);
		}

		@Override
		public List<SiteNavigationMenu> getSiteNavigationMenus(long groupId) {
			return Store.list(SiteNavigationMenu.class, "groupId", groupId);
		}

	}

	public static void register() {
		for (Class<?> type : new Class<?>[] {Image.class, LayoutPrototype.class, LayoutSet.class, PortletPreferences.class, SiteNavigationMenu.class, SiteNavigationMenuItem.class}) {
			Store.register(type, null);
		}
		Store.register(LayoutTemplate.class, "id");
		PortalStandIn.register(com.liferay.portal.kernel.service.ImageLocalService.class, new ImageLocalServiceStandIn());
		PortalStandIn.register(com.liferay.portal.kernel.service.LayoutLocalService.class, new LayoutLocalServiceStandIn());
		PortalStandIn.register(com.liferay.portal.kernel.service.LayoutPrototypeLocalService.class, new LayoutPrototypeLocalServiceStandIn());
		PortalStandIn.register(com.liferay.portal.kernel.service.LayoutSetLocalService.class, new LayoutSetLocalServiceStandIn());
		PortalStandIn.register(com.liferay.portal.kernel.service.LayoutTemplateLocalService.class, new LayoutTemplateLocalServiceStandIn());
		PortalStandIn.register(com.liferay.portal.kernel.service.PortletPreferencesLocalService.class, new PortletPreferencesLocalServiceStandIn());
		PortalStandIn.register(com.liferay.site.navigation.service.SiteNavigationMenuItemLocalService.class, new SiteNavigationMenuItemLocalServiceStandIn());
		PortalStandIn.register(com.liferay.site.navigation.service.SiteNavigationMenuLocalService.class, new SiteNavigationMenuLocalServiceStandIn());

		// A page template's own page (its group's first page) lends the page its type settings

		new SitesUtil().setSites(StandIn.of(Sites.class, (name, args) -> {
			if (!name.equals("applyLayoutPrototype")) {
				return StandIn.UNSUPPORTED;
			}
			// Nothing but type settings is copied: no portlets, names or look, which the portal's
			// applyLayoutPrototype brings over from the template page. If the template's group has
			// no page, only the link fields are set.
			LayoutPrototype layoutPrototype = (LayoutPrototype)args[0];
			Layout layout = (Layout)args[1];
			Layout prototypeLayout = Store.first(Layout.class, "groupId", Model.getLong(layoutPrototype, "groupId"));
			if (prototypeLayout != null) {
				layout.setTypeSettings(prototypeLayout.getTypeSettings());
			}
			layout.setLayoutPrototypeUuid(layoutPrototype.getUuid());
			layout.setLayoutPrototypeLinkEnabled((Boolean)args[2]);
			Store.update(layout);
			return null;
		}));

		Model.on(Layout.class, "getChildren", (layout, args) -> _children((Layout)layout));
		Model.on(Layout.class, "hasChildren", (layout, args) -> !_children((Layout)layout).isEmpty());
		Model.on(Layout.class, "getAllChildren", (layout, args) -> {
			List<Layout> layouts = new ArrayList<>();
			for (Layout child : _children((Layout)layout)) {
				layouts.add(child);
				layouts.addAll(child.getAllChildren());
			}
			return layouts;
		});
		Model.on(Layout.class, "getAncestors", (layout, args) -> {
			List<Layout> layouts = new ArrayList<>();
			for (Layout parent = _parent((Layout)layout); parent != null; parent = _parent(parent)) {
				layouts.add(parent);
			}
			return layouts;
		});
		Model.on(Layout.class, "getTypeSettingsProperty", (layout, args) -> ((Layout)layout).getTypeSettingsProperties().getProperty((String)args[0]));
	}

	private static List<Layout> _children(Layout layout) {
		return LayoutLocalServiceUtil.getLayouts(layout.getGroupId(), layout.isPrivateLayout(), layout.getLayoutId());
	}

	/**
	 * The portal's order of a site's pages: by parent, then by priority.
	 */
	private static List<Layout> _ordered(List<Layout> layouts) {
		layouts.sort(Comparator.comparingLong(Layout::getParentLayoutId).thenComparingInt(Layout::getPriority));
		return layouts;
	}

	private static Layout _parent(Layout layout) {
		return (layout.getParentLayoutId() == 0) ? null : Store.first(Layout.class, "groupId", layout.getGroupId(), "privateLayout", layout.isPrivateLayout(), "layoutId", layout.getParentLayoutId());
	}

}
