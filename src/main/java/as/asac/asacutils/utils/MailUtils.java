/*
 * Sends one plain-text mail to users chosen from the request. Recipients come either from a single
 * "test" address or from the members of the current scope group (organization or site). Group
 * members can be narrowed to those whose stored password still matches "tempPassword". All
 * recipients are added to one SubscriptionSender whose subject, body and sender come from request
 * parameters, and the mails go out asynchronously when it is flushed.
 */
package as.asac.asacutils.utils;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.security.pwd.PasswordEncryptorUtil;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.SubscriptionSender;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

import org.apache.commons.lang.ObjectUtils;

/**
 * 
 * Util class. Store reusable methods
 * 
 * Clase de utilidades. Almacena métodos que se pueden reutilizar
 */
public class MailUtils {
	
	private static Log _log = LogFactoryUtil.getLog(MailUtils.class);
	
	/***
	 * send email
	 * 
	 * enviar correo
	 * 
	 * @param actionRequest
	 * @param actionResponse
	 */
	public static void sendMail(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {
		_log.info("sendMail");
		
		/* Datos del host y del usuario */
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
	    long scopeGroupId = themeDisplay.getScopeGroupId();
	    long companyId = themeDisplay.getCompanyId();
	    long companyGroupId = themeDisplay.getCompanyGroupId();
	    long userId = themeDisplay.getUserId();
	    
	    /* Configuracion local */
	    Locale defaultLocale = PortalUtil.getSiteDefaultLocale(scopeGroupId);
	    
	    /* Configuration */
	    String fromAddress = ParamUtil.getString(actionRequest, "fromAddress");
	    String fromName = ParamUtil.getString(actionRequest, "fromName");
	    String subject = ParamUtil.getString(actionRequest, "subject");
	    String text = ParamUtil.getString(actionRequest, "text");
	    String tempPassword = ParamUtil.getString(actionRequest, "tempPassword");
	    String test = ParamUtil.getString(actionRequest, "test");
	    
	    _log.info("fromAddress: " + fromAddress);
	    _log.info("fromName: " + fromName);
	    _log.info("subject: " + subject);
	    _log.info("text: " + text);
	    // The temporary password is masked in the log: any non-empty value prints as four
	    // asterisks.
	    _log.info("tempPassword: " + (Validator.isNotNull(tempPassword) ? "****" : ""));
	    _log.info("test: " + test);
	    
	    /* Users */
	    List<User> notificationUsers = new ArrayList<>();
	    
	    // A non-empty test address bypasses group membership and the password filter. The user
	    // found by that address in the current company is the only recipient.
	    if(Validator.isNotNull(test)) {
	    	User user = UserLocalServiceUtil.fetchUserByEmailAddress(companyId, test);
	    	notificationUsers.add(user);
	    } else {
	    	List<User> users = new ArrayList<>();
	    	
	    	// A scope group that is neither an organization nor a site leaves the list empty, so
	    	// no mail is sent.
	    	if(themeDisplay.getScopeGroup().isOrganization()) {
	    		_log.info("Organization users");
	    		users = UserLocalServiceUtil.getOrganizationUsers(themeDisplay.getScopeGroup().getOrganizationId());
	    	} else if(themeDisplay.getScopeGroup().isSite()){
	    		_log.info("Site users");
	    		users = UserLocalServiceUtil.getGroupUsers(themeDisplay.getScopeGroupId());
	    	}
	    	
	    	if(Validator.isNotNull(tempPassword)) {
	    		for(User user : users) {
	    			// The temporary password is encrypted with the stored hash passed as the
	    			// existing value, so the same algorithm and salt are reused. Equal results
	    			// mean the user still has that password. Unencrypted stored passwords are
	    			// compared as plain text.
	    			if(ObjectUtils.equals(user.getPassword(), user.isPasswordEncrypted() ? PasswordEncryptorUtil.encrypt(tempPassword, user.getPassword()) : tempPassword)) {
	    				notificationUsers.add(user);
	    			}
	    		}
	    	} else {
	    		notificationUsers.addAll(users);
	    	}
	    }
	    
	    _log.info("Mails");
	    
	    // With no recipients the sender is never built.
	    if(notificationUsers.size() > 0) {
	    	
	    	/* Sender */
		    SubscriptionSender subscriptionSender = new SubscriptionSender();
		    subscriptionSender.setCompanyId(companyId);
		    subscriptionSender.setScopeGroupId(themeDisplay.getScopeGroupId());
		    subscriptionSender.setMailId("mail_user", new Object[] {themeDisplay.getUser()});
		    subscriptionSender.setSubject(subject);
		    subscriptionSender.setBody(text);
			subscriptionSender.setFrom(fromAddress, fromName);
			 
			subscriptionSender.setHtmlFormat(false);
			
			/* Add users */
			for(User notificationUser : notificationUsers) {
				// A failure on one recipient is printed and skipped, so the remaining users are
				// still added.
				try {
					String email = notificationUser.getEmailAddress();
					
					_log.info("enviado email a: " + email);
					
					subscriptionSender.addRuntimeSubscribers(email, notificationUser.getScreenName());
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			 
			// Delivery happens after this call returns, so send errors do not reach the caller.
			subscriptionSender.flushNotificationsAsync();
	    }
	}
	
}
