/*
 * Deletes one organization, chosen by the "organizationId" request parameter, for a company
 * administrator. Nothing happens for other users or for a zero id. With "update" false, the lookup
 * result is only logged, so the action is a dry run.
 */
package as.asac.asacutils.utils;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.service.OrganizationLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

public class OrganizationUtils {
	
	private static Log _log = LogFactoryUtil.getLog(OrganizationUtils.class);
	
	public static void deleteOrganization(ActionRequest actionRequest, ActionResponse actionResponse) {
		
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		// The company comes from the scope group, and the admin check below is made against that
		// company.
		long companyId = themeDisplay.getScopeGroup().getCompanyId();
		PermissionChecker permissionChecker = themeDisplay.getPermissionChecker();
		
		long organizationId = ParamUtil.getLong(actionRequest, "organizationId");
		boolean update = ParamUtil.getBoolean(actionRequest, "update", false);
		
		// Validator.isNotNull on a long treats 0, the default when the parameter is missing, as
		// null.
		if(permissionChecker.isCompanyAdmin(companyId) && Validator.isNotNull(organizationId)) {
			Organization organization = OrganizationLocalServiceUtil.fetchOrganization(organizationId);
			if(Validator.isNotNull(organization)) {
				if(update) {
					try {
						_log.info("organization [DELETE] {name: " + organization.getName());
						OrganizationLocalServiceUtil.deleteOrganization(organizationId);
					} catch (PortalException e) {
						// A failed delete is logged and swallowed, and the action returns
						// normally.
						_log.error(e);
					}
				} else {
					_log.info("organization [-] {name: " + organization.getName());
				}
			} else {
				_log.info("organization [NOTFOUND] {organizationId: " + organizationId);
			}
		}
	}
	
}
