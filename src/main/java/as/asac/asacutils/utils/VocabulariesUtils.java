/*
 * Portlet action helpers for asset vocabularies: deleting a category property, granting or
 * revoking guest view permission on vocabularies and their categories, and moving a vocabulary
 * with its categories to another group. Each public method reads its inputs from the action
 * request and theme display. The permission action hands each vocabulary to a private helper that
 * applies the same change at individual scope to the vocabulary and then to each of its
 * categories.
 */
package as.asac.asacutils.utils;

import com.liferay.asset.category.property.service.AssetCategoryPropertyLocalServiceUtil;
import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.security.permission.ActionKeys;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

public class VocabulariesUtils {
	private static Log log = LogFactoryUtil.getLog(VocabulariesUtils.class);
	/**
	 * Deletes the property whose id comes from the request only when update is true; otherwise it
	 * only logs the id. A missing id reaches the service as 0.
	 */
	public static void deleteAssetCategoryProperty(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException,
			SystemException {
		log.debug("deleteAssetCategoryProperty");
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();

		Locale site_locale = PortalUtil.getSiteDefaultLocale(groupId); 

		long companyId = themeDisplay.getCompanyId();

		long categoryPropertyId  = ParamUtil.getLong(actionRequest, "categoryPropertyId");
		boolean update  = ParamUtil.getBoolean(actionRequest, "update");
		
		log.debug("categoryPropertyId: " + categoryPropertyId);
		
		if (update){
			AssetCategoryPropertyLocalServiceUtil.deleteAssetCategoryProperty(categoryPropertyId);
		}
	}
	
	/**
	 * Targets one vocabulary when vocabularyId is given, or every vocabulary of the scope group
	 * when it is 0 or absent; enabled true grants and false revokes.
	 */
	public static void vocabularyPermissionsGuest(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException,
			SystemException {
		log.debug("vocabularyPermissionsGuest");
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();

		Locale site_locale = PortalUtil.getSiteDefaultLocale(groupId); 

		long companyId = themeDisplay.getCompanyId();		
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss",site_locale);

		sdf.setTimeZone(themeDisplay.getTimeZone());
		ServiceContext serviceContext = ServiceContextFactory.getInstance(
				AssetVocabulary.class.getName(), actionRequest);		
		serviceContext.setAddGuestPermissions(true);
		// VIEW is the only action handled; the helper loops over this array when revoking, so
		// adding actions here extends both grant and revoke.
		String[] guestPermissions = new String[] { ActionKeys.VIEW};
		
		// The role is looked up by the name Guest in the current company; getRole throws if it
		// does not exist, so no permission changes before that.
		Role role = RoleLocalServiceUtil.getRole(companyId,"Guest");
				
		long roleId = role.getRoleId();

		long vocabularyId  = ParamUtil.getLong(actionRequest, "vocabularyId");
		boolean enabled  = ParamUtil.getBoolean(actionRequest, "enabled");

		log.debug("vocabularyId: " + vocabularyId);
		log.debug("enabled: " + enabled);
		
		List<AssetVocabulary> listAssetVocabularies =  new ArrayList<>();
		if (Validator.isNotNull(vocabularyId)){
			AssetVocabulary vocabulary = AssetVocabularyLocalServiceUtil.fetchAssetVocabulary(vocabularyId);
			if (Validator.isNotNull(vocabularyId)){
				listAssetVocabularies.add(vocabulary);				
			}			
		}else{
			listAssetVocabularies.addAll(AssetVocabularyLocalServiceUtil.getGroupVocabularies(groupId, false));
		}


		for (AssetVocabulary assetVocabulary : listAssetVocabularies) {
			assetVocabularyPermission(companyId, guestPermissions, roleId, assetVocabulary, enabled);
		}						
	}

	
	/**
	 * Null vocabularies are skipped. When enabling, setResourcePermissions sets the role's actions
	 * on the resource to the given array; when disabling, each action is removed one at a time.
	 * The same change is then repeated for every category of the vocabulary, each keyed by its own
	 * id.
	 */
	private static void assetVocabularyPermission(long companyId, String[] guestPermissions, 
			long roleId, AssetVocabulary assetVocabulary, boolean enabled) throws PortalException 
	{
		if (Validator.isNotNull(assetVocabulary)){
			String name = AssetVocabulary.class.getName();
			// Individual-scope permissions are keyed by class name plus the entity id as a string,
			// e.g. vocabulary 3051 gives primKey "3051".
			String primKey = String.valueOf(assetVocabulary.getVocabularyId());
			int scope = ResourceConstants.SCOPE_INDIVIDUAL;

			if (enabled){
				ResourcePermissionLocalServiceUtil.setResourcePermissions(companyId,
						name, scope, primKey, roleId, guestPermissions);
			}else{
				for (String actionId : guestPermissions) {
					ResourcePermissionLocalServiceUtil.removeResourcePermission(companyId, 
							name, scope, primKey, roleId, actionId);
				}
				
			}
									
			List<AssetCategory> categories = assetVocabulary.getCategories();
			if (categories.size() > 0 ){
				
				for (AssetCategory assetCategory : categories) {					
					// name, primKey and scope are reassigned for each category, so after this loop
					// they describe the last category, not the vocabulary.
					name = AssetCategory.class.getName();
					primKey = String.valueOf(assetCategory.getCategoryId());
					scope = ResourceConstants.SCOPE_INDIVIDUAL;
					if (enabled){
						ResourcePermissionLocalServiceUtil.setResourcePermissions(companyId,
								name, scope, primKey, roleId, guestPermissions);			
					}else{
						for (String actionId : guestPermissions) {
							ResourcePermissionLocalServiceUtil.removeResourcePermission(companyId, 
									name, scope, primKey, roleId, actionId);
						}
						
					}
				}						
			}			
		}
		
	}

	
	/**
	 * Moves a vocabulary to the group given by scopeId by rewriting its groupId and then the
	 * groupId of each of its categories, saving each entity with its own update call.
	 */
	public static void vocabularyMove(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException,
			SystemException {
		log.debug("vocabularyMove");
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();

		Locale site_locale = PortalUtil.getSiteDefaultLocale(groupId); 		
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss",site_locale);
		sdf.setTimeZone(themeDisplay.getTimeZone());	
		
		ServiceContext serviceContext = ServiceContextFactory.getInstance(
				AssetVocabulary.class.getName(), actionRequest);		
		serviceContext.setAddGuestPermissions(true);


		long vocabularyId  = ParamUtil.getLong(actionRequest, "vocabularyId");
		long scopeId  = ParamUtil.getLong(actionRequest, "scopeId");

		log.debug("vocabularyId: " + vocabularyId);
		log.debug("scopeId: " + scopeId);
		
		AssetVocabulary assetVocabulary =  null;
		// A vocabulary that cannot be loaded is caught and printed rather than thrown, leaving
		// assetVocabulary null so the move below is skipped.
		try {
			assetVocabulary = AssetVocabularyLocalServiceUtil.getAssetVocabulary(vocabularyId);			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Nothing moves unless a vocabulary was loaded and scopeId is non-zero; the vocabulary is
		// saved before its categories are read and updated.
		if (Validator.isNotNull(assetVocabulary) &&  Validator.isNotNull(scopeId)){
			assetVocabulary.setGroupId(scopeId);
			AssetVocabularyLocalServiceUtil.updateAssetVocabulary(assetVocabulary);
			List<AssetCategory> categories = assetVocabulary.getCategories();
			if (categories.size() > 0 ){
				for (AssetCategory assetCategory : categories) {
					assetCategory.setGroupId(scopeId);
					AssetCategoryLocalServiceUtil.updateAssetCategory(assetCategory);
				}						
			}
		}
		 
	}
	
}
