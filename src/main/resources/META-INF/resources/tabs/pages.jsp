<%@ include file="/init.jsp" %>

<%@ page import="as.asac.asacutils.utils.LayoutUtils" %>

<%@ page import="com.liferay.portal.kernel.model.LayoutPrototype" %>
<%@ page import="com.liferay.portal.kernel.security.permission.ActionKeys" %>
<%@ page import="com.liferay.portal.kernel.service.LayoutPrototypeLocalServiceUtil" %>
<%@ page import="com.liferay.site.navigation.model.SiteNavigationMenu" %>
<%@ page import="com.liferay.site.navigation.service.SiteNavigationMenuLocalServiceUtil" %>

<%@ page import="java.util.LinkedHashMap" %>
<%@ page import="java.util.Map" %>

<%
String namespace = renderResponse.getNamespace();

Map<String, String> layoutPrototypes = new LinkedHashMap<String, String>();

for (LayoutPrototype layoutPrototype : LayoutPrototypeLocalServiceUtil.getLayoutPrototypes(-1, -1)) {
	layoutPrototypes.put(layoutPrototype.getUuid(), layoutPrototype.getName(locale));
}

Map<String, String> menus = new LinkedHashMap<String, String>();

for (SiteNavigationMenu siteNavigationMenu : SiteNavigationMenuLocalServiceUtil.getSiteNavigationMenus(-1, -1)) {
	menus.put(siteNavigationMenu.getName(), siteNavigationMenu.getName());
}

Map<String, String> actionIds = options(ActionKeys.VIEW, ActionKeys.UPDATE, ActionKeys.DELETE, ActionKeys.PERMISSIONS, ActionKeys.ADD_LAYOUT);
%>

<p>
	<a href="<%= resourceURL(renderResponse, "exportPublicLayouts") %>"><%= LanguageUtil.get(request, "public-pages") %> (CSV)</a>
	<a href="<%= resourceURL(renderResponse, "exportPrivateLayouts") %>"><%= LanguageUtil.get(request, "private-pages") %> (CSV)</a>
</p>

<%= form(renderResponse, "addPageToSites", select(namespace, "layoutCreateType", options("portlet", "content", "url", "link_to_layout"), false).replace("<option value=\"\"></option>", "") + field(namespace, "name") + field(namespace, "description") + field(namespace, "layoutTemplate") + select(namespace, "layoutPrototypeUuid", layoutPrototypes, false) + check(namespace, "hiddenLayout") + check(namespace, "privateLayout") + check(namespace, "linkEnabled") + select(namespace, "siteNavigationMenusNames", menus, true)) %>
<%= form(renderResponse, "deleteLayouts", select(namespace, "layoutSet", options("public-pages", "private-pages"), false)) %>
<%= form(renderResponse, "deletePortletLayout", field(namespace, "plid") + field(namespace, "portletId")) %>
<%= form(renderResponse, "layoutCustomPermissions", field(namespace, "plid") + field(namespace, "roleId") + select(namespace, "actionIds", actionIds, true) + check(namespace, "enabled") + check(namespace, "permissionArticlesFromJournalContent") + check(namespace, "permissionArticlesFromAssetPublisher") + check(namespace, "update")) %>
<%= form(renderResponse, "layoutHidden", select(namespace, "type", options("all"), false) + field(namespace, "plid") + check(namespace, "visible")) %>
<%= form(renderResponse, "layoutMenuSiteTemplates", field(namespace, "siteTemplateGroupId")) %>
<%= form(renderResponse, "layoutPermissionGuest", check(namespace, "layoutSet")) %>
<%= form(renderResponse, "layoutTemplates", field(namespace, "parentLayoutId") + field(namespace, "themeId") + field(namespace, "layoutTemplateId").replace("/>", "list=\"" + namespace + "layoutTemplateIds\" />") + "<datalist id=\"" + namespace + "layoutTemplateIds\"></datalist>" + check(namespace, "privateLayout") + check(namespace, "update") + check(namespace, "level1")) %>
<%= form(renderResponse, "removeSiteTemplateReference", check(namespace, "privateLayout")) %>
<%= form(renderResponse, "updateLayoutSetting", field(namespace, "plid") + field(namespace, "settingKey") + field(namespace, "settingValue") + check(namespace, "delete") + check(namespace, "update")) %>
<%= form(renderResponse, "updateLayoutsStyle", field(namespace, "layoutStyle") + field(namespace, "plid") + check(namespace, "children") + check(namespace, "update")) %>

<p class="parent-layout"></p>

<script>
	document.querySelector('[name="<%= namespace %>themeId"]').addEventListener('change', function(event) {
		fetch('<%= resourceURL(renderResponse, "getLayoutsByTheme") %>&<%= namespace %>themeId=' + encodeURIComponent(event.target.value)).then(function(response) {
			return response.json();
		}).then(function(json) {
			document.getElementById('<%= namespace %>layoutTemplateIds').innerHTML = json.templates.map(function(template) {
				return '<option value="' + template.id + '">' + template.name + '</option>';
			}).join('');
		});
	});

	document.querySelectorAll('[name="<%= namespace %>plid"]').forEach(function(input) {
		input.addEventListener('change', function(event) {
			fetch('<%= resourceURL(renderResponse, "getParentLayoutName") %>&<%= namespace %>plid=' + encodeURIComponent(event.target.value)).then(function(response) {
				return response.text();
			}).then(function(text) {
				document.querySelector('.parent-layout').textContent = text;
			});
		});
	});
</script>

<h3><%= LanguageUtil.get(request, "public-pages") %></h3>

<%= LayoutUtils.print(themeDisplay.getCompanyId(), themeDisplay.getScopeGroupId(), false, locale) %>

<h3><%= LanguageUtil.get(request, "private-pages") %></h3>

<%= LayoutUtils.print(themeDisplay.getCompanyId(), themeDisplay.getScopeGroupId(), true, locale) %>
