/*
 * Logs role membership for diagnosis. printRoles logs each regular company role except the one
 * named "User", together with its users. When the scope group belongs to an organization, it then
 * logs each organization user with the roles held in that organization's group, and finally the
 * role-to-users grouping built by getUserGroupRolesMap. The print helpers format users and roles
 * into one-line strings for the log.
 */
package as.asac.asacutils.utils;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.RoleConstants;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.UserGroupRole;
import com.liferay.portal.kernel.service.OrganizationLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.UserGroupRoleLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

public class RoleUtils {
	
	private static Log _log = LogFactoryUtil.getLog(RoleUtils.class);
	
	public static void printRoles(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException {
		_log.info("printRoles");
		
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long organizationId = themeDisplay.getScopeGroup().getOrganizationId();
		long companyId = themeDisplay.getScopeGroup().getCompanyId();
		long userId = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
		
		// TYPE_REGULAR limits the listing to portal-wide roles, leaving out site and organization
		// roles.
		List<Role> portalRoles = RoleLocalServiceUtil.getRoles(companyId, new int[] {RoleConstants.TYPE_REGULAR});
		
		_log.info("userPortalRoles");
		
		for(Role role : portalRoles) {
			// Role names are compared exactly, so only the role named exactly "User" is left out.
			if(Objects.equals(role.getName(), "User")) continue;
			_log.info(printRole(role));
			
			// Users are fetched per role, so a user holding several of these roles is logged under
			// each one.
			List<User> users = UserLocalServiceUtil.getRoleUsers(role.getRoleId());
			
			for(User user : users) {
				_log.info(printUser(user));
			}
		}
		
		// fetchOrganization yields null when no organization exists for the id, as for a site not
		// tied to one, and the organization sections are then skipped.
		Organization organization = OrganizationLocalServiceUtil.fetchOrganization(organizationId);
		if(Validator.isNull(organization)) {
			return;
		}
						
		List<User> organizationUsers = UserLocalServiceUtil.getOrganizationUsers(organizationId);

		_log.info("ORGANIZATION USERS");
		
		for(User organizationUser : organizationUsers) {
			
			// Roles come from the user-group-role rows for the organization's site group, so only
			// roles granted within that organization are shown.
			List<UserGroupRole> userGroupRoles = UserGroupRoleLocalServiceUtil.getUserGroupRoles(organizationUser.getUserId(), organization.getGroupId());
			
			List<Role> roles = new ArrayList<Role>();
			
			for(UserGroupRole userGroupRole : userGroupRoles) {
				Role role = RoleLocalServiceUtil.fetchRole(userGroupRole.getRoleId());
				
				roles.add(role);
			}
			
			_log.info(printUser(organizationUser, roles));
		}
		
		_log.info("userGroupRolesMap");
		
		Map<Role, List<User>> userGroupRolesMap = getUserGroupRolesMap(organization);
		
		// Entries print in HashMap order, which follows neither role names nor insertion order.
		for (Map.Entry<Role, List<User>> entry : userGroupRolesMap.entrySet()) {
		    Role role = entry.getKey();
		    List<User> users = entry.getValue();
		    
		    _log.info(printRole(role));
		    
		    for(User user : users) {
		    	_log.info("\t" + printUser(user));
		    }
		}
	}

	/**
	 * Builds a map from role to users for the organization's members. A user with several roles in
	 * the organization's group appears under each of them, and a user with none is filed under the
	 * company role named "Organization User", looked up by name. Example: user A with roles R1 and
	 * R2 and user B with none give {R1=[A], R2=[A], Organization User=[B]}. Each list keeps the
	 * order in which members were returned.
	 */
	public static Map<Role, List<User>> getUserGroupRolesMap(Organization organization) {
		Map<Role, List<User>> userGroupRolesMap = new HashMap<Role, List<User>>();
		
		List<User> organizationUsers = UserLocalServiceUtil.getOrganizationUsers(organization.getOrganizationId());
		
		for(User organizationUser : organizationUsers) {
			List<UserGroupRole> userGroupRoles = UserGroupRoleLocalServiceUtil.getUserGroupRoles(organizationUser.getUserId(), organization.getGroupId());
			
			if(userGroupRoles.size() > 0) {
				for(UserGroupRole userGroupRole : userGroupRoles) {
					Role role = RoleLocalServiceUtil.fetchRole(userGroupRole.getRoleId());
					
					if(userGroupRolesMap.containsKey(role)) {
						List<User> users = userGroupRolesMap.get(role);
						
						users.add(organizationUser);
						
						userGroupRolesMap.put(role, users);
					}
					else {
						List<User> users = new ArrayList<User>();
						
						users.add(organizationUser);
						
						userGroupRolesMap.put(role, users);
					}
				}
			}
			else {
				
				Role role = RoleLocalServiceUtil.fetchRole(organization.getCompanyId(), "Organization User"); 
				
				if(userGroupRolesMap.containsKey(role)) {
					List<User> users = userGroupRolesMap.get(role);
					
					users.add(organizationUser);
					
					userGroupRolesMap.put(role, users);
				}
				else {
					List<User> users = new ArrayList<User>();
					
					users.add(organizationUser);
					
					userGroupRolesMap.put(role, users);
				}
			}
		}
		
		return userGroupRolesMap;
	}
	
	private static String printUser(User user) {
		return "user {screeName:" + user.getScreenName() 
			+ ", email: " + user.getEmailAddress() 
			+ ", active: " + user.isActive()
			+ "}";
	}
	
	private static String printUser(User user, Role role) {
		return "user {screeName:" + user.getScreenName() 
			+ ", email: " + user.getEmailAddress() 
			+ ", active: " + user.isActive()
			+ ", role: " + role.getName()
			+ "}";
	}
	
	/**
	 * Lists the roles' names through ListUtil.toString on the "name" property.
	 */
	private static String printUser(User user, List<Role> roles) {
		return "user {screeName:" + user.getScreenName() 
			+ ", email: " + user.getEmailAddress() 
			+ ", active: " + user.isActive()
			+ ", roles: " + ListUtil.toString(roles, "name")
			+ "}";
	}
	 
	private static String printRole(Role role) {
		return "role {name: " + role.getName() + "}" ;
	}
}
