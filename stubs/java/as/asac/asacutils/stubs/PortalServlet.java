// Portal stand-in (stubs/): stands in for the portal's page.
package as.asac.asacutils.stubs;

import com.liferay.application.list.PanelApp;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.security.auth.PrincipalThreadLocal;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.security.permission.PermissionThreadLocal;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.TimeZoneUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the portal's page: for each request it builds the ThemeDisplay (company, scope site,
 * signed-in user, page, locale, time zone, permission checker) from the Store, chosen by the request
 * parameters userId and groupId, runs the portlet's action or resource phase and renders the page:
 * the switches of user and site, the control-panel entries that answer isShow, and the portlet.
 * /standin/data reads the Store back as JSON.
 */
public class PortalServlet extends HttpServlet {

	/**
	 * Serves every page from this one servlet: each request builds its ThemeDisplay from the
	 * Store, then runs the action or resource phase or writes the page itself. In Liferay, the
	 * theme and layout template draw the page around several portlets instead.
	 */
	@Override
	public void init() throws ServletException {
		try {
			_container = new PortletContainer(getServletContext());
			Map<String, String> properties = PortletContainer.properties("as.asac.asacutils.application.list.AsactUtilsPortletPanelApp");
			_panelApp = (PanelApp)PortletContainer.create(properties);
			_panelApp.setPortlet(_container.getPortletModel());
			_panelCategory = properties.get("panel.category.key");
			PortalStandIn.registerPortlet(_container.getPortletModel());
		}
		catch (Exception e) {
			throw new ServletException(e);
		}
	}

	/**
	 * The user is whoever the userId parameter names, or the first stored user when it is absent,
	 * and is always signed in and never impersonating anyone; Liferay takes the user from the
	 * authenticated session instead. The scope site comes from groupId the same way and defaults
	 * to the company's first site.
	 */
	public static ThemeDisplay themeDisplay(HttpServletRequest request) throws Exception {
		List<User> users = Store.list(User.class);
		User user = Store.get(User.class, _parameter(request, "userId", users.get(0).getUserId()));
		Company company = Store.get(Company.class, user.getCompanyId());
		Group group = Store.get(Group.class, _parameter(request, "groupId", sites(company).get(0).getGroupId()));
		Locale locale = LocaleUtil.getSiteDefault();
		PermissionChecker permissionChecker = PortalStandIn.permissionChecker(user);
		PermissionThreadLocal.setPermissionChecker(permissionChecker);
		PrincipalThreadLocal.setName(user.getUserId());

		ThemeDisplay themeDisplay = new ThemeDisplay();
		themeDisplay.setRequest(request);
		themeDisplay.setCompany(company);
		themeDisplay.setUser(user);
		themeDisplay.setRealUser(user);
		themeDisplay.setSignedIn(true);
		themeDisplay.setScopeGroupId(group.getGroupId());
		themeDisplay.setSiteGroupId(group.getGroupId());
		themeDisplay.setLocale(locale);
		themeDisplay.setLanguageId(LocaleUtil.toLanguageId(locale));
		themeDisplay.setTimeZone(TimeZoneUtil.getDefault());
		themeDisplay.setPermissionChecker(permissionChecker);
		themeDisplay.setPortalURL("http://localhost:" + PortalStart.PORT);
		List<Layout> layouts = Store.list(Layout.class, "groupId", group.getGroupId());
		if (!layouts.isEmpty()) {
			themeDisplay.setLayout(layouts.get(0));
			themeDisplay.setPlid(layouts.get(0).getPlid());
		}
		request.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay);
		return themeDisplay;
	}

	/**
	 * The company's sites, its global group last.
	 */
	public static List<Group> sites(Company company) {
		long companyGroupId = Model.getLong(company, "groupId");
		List<Group> sites = Store.list(Group.class, "companyId", company.getCompanyId(), "site", true);
		sites.add(Store.get(Group.class, companyGroupId));
		return sites;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		request.setCharacterEncoding("UTF-8");
		request.getSession();
		if (request.getRequestURI().startsWith("/standin/data")) {
			response.setContentType("application/json;charset=UTF-8");
			response.getWriter().print(Store.toJSON());
			return;
		}
		try {
			ThemeDisplay themeDisplay = themeDisplay(request);
			String lifecycle = request.getParameter("p_p_lifecycle");
			if ("2".equals(lifecycle)) {
				_container.serveResource(request, response);
				return;
			}
			Map<String, String[]> renderParameters = _container.parameters(request);
			if ("1".equals(lifecycle)) {
				renderParameters = _container.processAction(request, response);
				if (renderParameters == null) {
					return;
				}
			}
			response.setContentType("text/html;charset=UTF-8");
			PrintWriter out = response.getWriter();
			out.print("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Portal</title><link rel=\"stylesheet\" href=\"" + _container.getHeaderCss() + "\"></head><body>");
			out.print("<div class=\"portal-bar\">User:");
			for (User user : Store.list(User.class)) {
				out.print(" <a href=\"/?userId=" + user.getUserId() + "\">" + _current(HtmlUtil.escape(user.getScreenName()), user.getUserId() == themeDisplay.getUserId()) + "</a>");
			}
			out.print(" | Site:");
			for (Group group : sites(themeDisplay.getCompany())) {
				out.print(" <a href=\"/?userId=" + themeDisplay.getUserId() + "&amp;groupId=" + group.getGroupId() + "\">" + _current(HtmlUtil.escape(group.getDescriptiveName()), group.getGroupId() == themeDisplay.getScopeGroupId()) + "</a>");
			}
			out.print(" | <a href=\"/standin/data\">data</a></div><div class=\"control-panel\" data-category=\"" + _panelCategory + "\">" + _panelCategory + ":");
			if (_panelApp.isShow(themeDisplay.getPermissionChecker(), themeDisplay.getScopeGroup())) {
				out.print(" <a class=\"panel-app\" href=\"/?userId=" + themeDisplay.getUserId() + "&amp;groupId=" + themeDisplay.getScopeGroupId() + "\">" + HtmlUtil.escape(_panelApp.getLabel(themeDisplay.getLocale())) + "</a>");
			}
			out.print("</div><div class=\"portlet\" id=\"p_p_id" + _container.getNamespace() + "\">");
			out.flush();
			_container.render(request, response, renderParameters);
			out.print("</div></body></html>");
		}
		catch (Exception e) {
			_log.error(e, e);
			throw new ServletException(e);
		}
	}

	private static String _current(String text, boolean current) {
		return current ? "<b>" + text + "</b>" : text;
	}

	private static long _parameter(HttpServletRequest request, String name, long defaultValue) {
		String value = request.getParameter(name);
		return ((value == null) || value.isEmpty()) ? defaultValue : Long.parseLong(value);
	}

	private static final Log _log = LogFactoryUtil.getLog(PortalServlet.class);

	private PortletContainer _container;
	private PanelApp _panelApp;
	private String _panelCategory;

}
