/*
 * Resets user passwords from a portlet action request, using the request parameters userId,
 * emailAddress, password and update. It targets either one user, found by id with a fallback to
 * email within the current company, or, when neither is given, every user of the scope group's
 * organization. Each targeted user is logged, but the password is changed only when update is
 * true, so a request without it acts as a dry run that lists users.
 */
package as.asac.asacutils.utils;

import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.OrganizationLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

public class UserUtils {
	private static Log _log = LogFactoryUtil.getLog(RoleUtils.class);
	public static void updatePassword(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		String portletName = (String) actionRequest.getAttribute(WebKeys.PORTLET_ID);
		
		long groupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		Locale locale = themeDisplay.getLocale();
		TimeZone timeZone = themeDisplay.getTimeZone();
		DateFormat sdf = DateFormatFactoryUtil.getSimpleDateFormat("yyyy-MM-dd", locale, timeZone);

		ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);			
		
		long assetEntryClassNameId = ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class);

		// These are passed unchanged to updatePassword as its passwordReset and silentUpdate
		// arguments, so every user updated here gets the same pair of flags.
		boolean isPwdReset = true;
		boolean isSilentUpdate = true;

		// ParamUtil returns 0, an empty string or false for absent parameters, so a request
		// without userId and emailAddress takes the organization branch below.
		long userId  = ParamUtil.getLong(actionRequest, "userId");
		String emailAddress  = ParamUtil.getString(actionRequest, "emailAddress");
		String password  = ParamUtil.getString(actionRequest, "password");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		_log.info("userId:" + userId);
		// No user given: apply to every user of the scope group's organization
		if ( (!Validator.isNotNull(userId) ) 
				&& (!Validator.isNotNull(emailAddress)) ) {			
			// If no organization matches the scope group's organization id, fetchOrganization
			// returns null and the method returns without logging or updating anyone.
			Organization organization =  OrganizationLocalServiceUtil.fetchOrganization(themeDisplay.getScopeGroup().getOrganizationId());
			if (Validator.isNull(organization)) {
				return;
			}
			
			long organizationId = organization.getOrganizationId();
			List<User> users = UserLocalServiceUtil.getOrganizationUsers(organizationId);
			_log.info("ORGANIZATION USERS");
			for (User organizationUser : users) {
				// The update flag is checked for each user; with update false the loop only writes
				// log lines.
				if (update){
					_log.info("user [UPDATE] {screeName:" + organizationUser.getScreenName() + ", organizationUser: " + organizationUser.getEmailAddress() 
						+ ", organizationUser: " + organizationUser.isActive() +"}");
					// The same password is given as both the new password and its confirmation. A
					// PortalException thrown here ends the loop, so users after the failing one
					// keep their old passwords.
					User user  = UserLocalServiceUtil.updatePassword(organizationUser.getUserId(),
							password,
							password,
							isPwdReset,
							isSilentUpdate);					
				}else{
					_log.info("user [-] {screeName:" + organizationUser.getScreenName() + ", organizationUser: " + organizationUser.getEmailAddress() 
							+ ", organizationUser: " + organizationUser.isActive() +"}");
				}
				
				
			}
		} else {
			User user = null;
			// The id lookup comes first. The email lookup runs only when no user was found that
			// way, for example when userId is 0 and emailAddress is set.
			if ( (Validator.isNotNull(userId) ) ){
				user = UserLocalServiceUtil.fetchUser(userId);
			}
			
			if ( (Validator.isNull(user) ) ){
				if (Validator.isNotNull(emailAddress)){
					user = UserLocalServiceUtil.fetchUserByEmailAddress(companyId,emailAddress);
				}
			}
			
			// If neither lookup finds a user, nothing is logged and the method returns normally.
			if (Validator.isNotNull(user)){
				if (update){
					_log.info("user [UPDATE] {screeName:" + user.getScreenName() + ", organizationUser: " + user.getEmailAddress() 
							+ ", organizationUser: " + user.isActive() +"}");
					// Any PortalException from this call propagates to the caller of
					// updatePassword.
					UserLocalServiceUtil.updatePassword(user.getUserId(),
							password,
							password,
							isPwdReset,
							isSilentUpdate);
				}else{
					_log.info("user [-] {screeName:" + user.getScreenName() + ", organizationUser: " + user.getEmailAddress() 
							+ ", organizationUser: " + user.isActive() +"}");
				}
			}
		}
	}
}
