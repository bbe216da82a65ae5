/*
 * Finds the layouts of the current scope group that place a given portlet, for an action request.
 * portletsSearch reads the portletId parameter, scans the public layouts and then the private ones
 * through search, and stores the matches in the request attribute "layouts", public matches first.
 */
package as.asac.asacutils.utils;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.ArrayList;
import java.util.List;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

import org.apache.commons.lang.StringUtils;

public class PortletUtils {

	private static Log log = LogFactoryUtil.getLog(PortletUtils.class);
	
	public static void portletsSearch(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		
		String portletId = ParamUtil.getString(actionRequest, "portletId");
		
		// false selects public layouts and true private ones, and both lists come only from the
		// request's scope group.
		List <Layout> publicLayouts = LayoutLocalServiceUtil.getLayouts(scopeGroupId, false);
		List<Layout> privateLayouts = LayoutLocalServiceUtil.getLayouts(scopeGroupId, true);

		List<Layout> layouts = new ArrayList<Layout>();
		
		search(portletId, publicLayouts, layouts);
		search(portletId, privateLayouts, layouts);
		
		actionRequest.setAttribute("layouts", layouts);
	}

	/**
	 * Appends to results each layout that has a type-settings key containing "column" whose value
	 * contains portletId as a substring. The break stops at the first matching key, so a layout is
	 * added at most once per call. An empty portletId matches every layout that has a non-null
	 * column value.
	 */
	private static void search(String portletId, List <Layout> layouts, List<Layout> results) {
		for(Layout publicLayout : layouts) {
			
			UnicodeProperties typeSettings = publicLayout.getTypeSettingsProperties();
			
			for(String key : typeSettings.keySet()) {
				if(StringUtils.contains(key, "column")) {
					String value = typeSettings.get(key);
						
					if(StringUtils.contains(value, portletId)) {
						results.add(publicLayout);
						break;
					}
				}
			}
		}
	}
}
