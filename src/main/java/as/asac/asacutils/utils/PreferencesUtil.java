/*
 * Maintenance actions over stored portlet preferences, driven by action request parameters.
 * deletePortletPreferences removes a portlet's preference rows on one layout or on every public
 * layout of the scope group. updatePortletPreferences rewrites named values on every preference
 * row whose portlet id contains a given id and whose layout belongs to the scope group.
 * comparePreferences writes the differences between two preference XML documents to the log. Both
 * writing actions take an update flag: when it is false they only log what they would change, so a
 * run can be checked before it is repeated with update set.
 */
package as.asac.asacutils.utils;

import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactoryUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.exception.NoSuchLayoutException;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.PortletPreferences;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalClassLoaderUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.Node;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class PreferencesUtil {

	private static Log log = LogFactoryUtil.getLog(PreferencesUtil.class);
	
	public static void deletePortletPreferences(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
	
		long plid = ParamUtil.getLong(actionRequest, "plid");
		String portletId = ParamUtil.getString(actionRequest, "portletId");
		boolean contains = ParamUtil.getBoolean(actionRequest, "contains");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");
		
		log.info("plid: " + plid);
		log.info("portletId: " + portletId);
		log.info("contains: " + contains);
		log.info("update: " + update);
		
		// A missing plid parameter reads as 0 and goes to the else branch, which covers only the
		// scope group's public layouts; private layouts are not visited there.
		if(Validator.isNotNull(plid)) {
			deletePreference(plid, portletId, contains, update);
		}
		else {
			List<Layout> layouts = LayoutLocalServiceUtil.getLayouts(scopeGroupId, false);
			
			for(Layout layout : layouts) {
				deletePreference(layout.getPlid(), portletId, contains, update);
			}
		}
		
	}

	/**
	 * For each preference stored on the layout, decides whether it belongs to portletId and
	 * deletes it only when update is true; otherwise it just logs the match. Without contains the
	 * ids must be equal. With contains, a case-insensitive substring hit makes the target the
	 * row's own id, so the equality test passes. Example: portletId "journal" with contains
	 * matches a row "com_example_journal_INSTANCE_ab", but without contains it does not. With
	 * contains, an empty portletId matches every row.
	 */
	private static void deletePreference(long plid, String portletId, boolean contains, boolean update) {
		List<PortletPreferences> portletPreferences = PortletPreferencesLocalServiceUtil.getPortletPreferencesByPlid(plid);
	
		for(PortletPreferences portletPreference : portletPreferences) {
			long _plid = portletPreference.getPlid();
			long ownerId = portletPreference.getOwnerId();
			int ownerType = portletPreference.getOwnerType();
			String portletPortletId = portletPreference.getPortletId();
			
			String targetPortletId = portletId;
			
			if(contains) {
				if(StringUtils.containsIgnoreCase(portletPortletId, portletId)) {
					targetPortletId = portletPortletId;
				}
			}
			
			log.debug("portletPortletIdContains: " + StringUtils.containsIgnoreCase(portletPortletId, targetPortletId));
			log.debug("portletPortletIdEquals: " + Objects.equals(portletPortletId, targetPortletId));
			
			// Rows that failed the contains test keep the target equal to portletId, so they still
			// match only on an exact id.
			if(Validator.isNotNull(targetPortletId) && Objects.equals(portletPortletId, targetPortletId)) {
				if(update) {
					log.info("portletPreference [DELETE] {plid: " + plid + ", portletPortletId: " + portletPortletId + "}");
					
					try {
						// Deletes using the scanned layout's plid, which equals the row's plid
						// because the rows were fetched by that plid.
						PortletPreferencesLocalServiceUtil.deletePortletPreferences(ownerId, ownerType, plid, targetPortletId);
					} catch (PortalException e) {
						// ignored: preference may already be gone
					}
				}
				else {
					log.info("portletPreference [-] {plid: " + plid + ", portletPortletId: " + portletPortletId + "}");
				}
			}
		}
	}

	/**
	 * The three lists are split on ";" and paired by index: for name i, value i is the expected
	 * current value and replace i is the new one. A blank value i means the name is set
	 * unconditionally, and a missing replace entry means it is set to "". Example: names
	 * "title;color", values "Old;red" and replaces "New" turn a title of Old into New and a color
	 * of red into "", and leave other values untouched.
	 */
	public static void updatePortletPreferences(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		
		String portletId = ParamUtil.getString(actionRequest, "portletId");
	
		String[] portletPreferencesNames = StringUtil.split(
				ParamUtil.getString(actionRequest, "portletPreferencesNames"), ";");
		
		String[] portletPreferencesValues = StringUtil.split(
				ParamUtil.getString(actionRequest, "portletPreferencesValues"), ";");
		
		String[] portletPreferencesReplaces = StringUtil.split(
				ParamUtil.getString(actionRequest, "portletPreferencesReplaces"), ";");
		
		boolean update = ParamUtil.getBoolean(actionRequest, "update");
		
		log.debug("scopeGroupId: " + scopeGroupId);
		log.debug("portletId: " + portletId);
		log.debug("portletPreferencesNames: " + StringUtil.merge(portletPreferencesNames));
		log.debug("portletPreferencesValues: " + StringUtil.merge(portletPreferencesValues));
		log.debug("portletPreferencesReplaces: " + StringUtil.merge(portletPreferencesReplaces));
		log.debug("update: " + update);
		
		List<Layout> layouts = new ArrayList<Layout>();
		
		// Nothing is done unless the name and value lists have the same count, since value i is
		// read for every name i.
		if(Validator.isNotNull(portletPreferencesNames) && Validator.isNotNull(portletPreferencesValues) 
				&& ObjectUtils.equals(portletPreferencesNames.length, portletPreferencesValues.length)) {
			
			// Only the scope group qualifies, so preference rows on layouts of other groups are
			// skipped.
			String [] groupIds  = new String [] {String.valueOf(scopeGroupId)};
			
			log.trace("groupIds: " + StringUtil.merge(groupIds));
			
			// The portlet id match is a substring LIKE, so instance ids and other portlets whose
			// ids contain portletId are included.
			List<PortletPreferences> portletPreferences = getPortletPreferencesByPortletId(portletId);
			
			for(PortletPreferences portletPreference : portletPreferences) {
				long portletPlid = portletPreference.getPlid();
				long ownerId = portletPreference.getOwnerId();
				int ownerType = portletPreference.getOwnerType();
				String portletPortletId = portletPreference.getPortletId();
								
				log.trace("portletPreference: {plid: " + portletPlid + ", portletId: " + portletPortletId + "}");
				
				// A failure on one row is printed and the loop moves on to the next row.
				try {
					Layout portletLayout = null; 
					String portletGroupId = ""; 
					
					try {
						portletLayout = LayoutLocalServiceUtil.getLayout(portletPlid);
						
						portletGroupId =  String.valueOf(portletLayout.getGroupId());
					}
					catch(NoSuchLayoutException noSuchLayoutException) {
						// When no layout exists for the row's plid, the owner id is compared
						// against the scope group instead.
						portletGroupId =  String.valueOf(ownerId); 
					}
					
					log.trace("portletGroupId: " + portletGroupId);
					
					if(ArrayUtil.contains(groupIds, portletGroupId)) {
							
						boolean check = false;
							
						// Loads the row's current preferences; edits go into this object and are
						// stored only through updatePreferences below.
						javax.portlet.PortletPreferences prefs = PortletPreferencesLocalServiceUtil.getPreferences(
								themeDisplay.getCompanyId(), ownerId, ownerType, portletPlid, portletPortletId);
							
						for (int i = 0; i < portletPreferencesNames.length; i++) {
							// Blank names are skipped without touching their values.
							if (!Validator.isNull(portletPreferencesNames[i])) {
								String portletPreferencesReplace = (i < portletPreferencesReplaces.length) ? portletPreferencesReplaces[i] : "";
									
								log.trace("portletPreferencesName: " + portletPreferencesNames[i] 
										+ ", portletPreferencesValue:" + portletPreferencesValues[i]
										+ ", portletPreferencesReplaces:" + portletPreferencesReplace);
									
								String value = prefs.getValue(portletPreferencesNames[i], "");
	
								
								if(Validator.isNotNull(portletPreferencesValues[i])) {
									if(Objects.equals(portletPreferencesValues[i], value)) {
											prefs.setValue(portletPreferencesNames[i], portletPreferencesReplace);
												
											check = true;
											
											log.trace("check1: ");
									}
								}
								else {
									log.trace("check2: ");
										
									check = true;
										
									prefs.setValue(portletPreferencesNames[i], portletPreferencesReplace);
								}
							}
						}
							
						log.trace("check: " + check);
							
						// Writes only when at least one name was set and update is true; otherwise
						// the stored row stays unchanged.
						if(check) {																
							if(update) {								
								log.debug("updatePreferences: [UPDATE] {portletId: " + portletPortletId + "}");
								
								PortletPreferencesLocalServiceUtil.updatePreferences(
										ownerId, ownerType, portletPlid, portletPortletId, prefs);	
							}
							else {
								log.debug("updatePreferences: [-] {portletId: " + portletPortletId + "}");
							}
						}
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}		
	
	/**
	 * Returns every preference row whose portletId contains the argument anywhere, through LIKE
	 * %portletId%. Returns null, not an empty list, when the query throws a SystemException.
	 */
	public static List<PortletPreferences> getPortletPreferencesByPortletId(String portletId){
		
		DynamicQuery dynamicQuery = DynamicQueryFactoryUtil.forClass(PortletPreferences.class,
				PortalClassLoaderUtil.getClassLoader());
		
		dynamicQuery.add(RestrictionsFactoryUtil.like("portletId",'%'+ portletId+'%'));
		
		List<PortletPreferences> results = null;
		
		try {
			results = PortletPreferencesLocalServiceUtil.dynamicQuery(dynamicQuery);
		} catch (SystemException e) {
			log.error(e);
		}
		
		return results;
	}
	
	/**
	 * Uses the same substring match as getPortletPreferencesByPortletId, further limited to rows
	 * with exactly the given plid, and also returns null on a SystemException.
	 */
	public static List<PortletPreferences> getPortletPreferencesByPlidAndPortletId(long plid, String portletId){
		
		DynamicQuery dynamicQuery = DynamicQueryFactoryUtil.forClass(PortletPreferences.class,
				PortalClassLoaderUtil.getClassLoader());
		
		dynamicQuery.add(RestrictionsFactoryUtil.eq("plid",plid));
		dynamicQuery.add(RestrictionsFactoryUtil.like("portletId",'%'+ portletId+'%'));
		
		List<PortletPreferences> results = null;
		
		try {
			results = PortletPreferencesLocalServiceUtil.dynamicQuery(dynamicQuery);
		} catch (SystemException e) {
			log.error(e);
		}
		
		return results;
	}
	
	/**
	 * Parses preferences1 and preferences2 as portlet-preferences XML and maps each preference
	 * name to its first value, trimmed, or to "" when it has none. It then logs the keys found
	 * only in the second document and the keys whose values differ; keys found only in the first
	 * are not reported. Example: a first document {a=1} and a second {a=2, b=3} log b under
	 * missing keys and a=2 under differing values. A later duplicate name overwrites the earlier
	 * one.
	 */
	public static void comparePreferences(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {
		log.info("comparePreferences");
		
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long defaultClientCompanyGroupId = themeDisplay.getCompanyGroupId();
		long userId = themeDisplay.getUserId();
		
		Locale locale = PortalUtil.getSiteDefaultLocale(scopeGroupId);
		
		String preferences1 = ParamUtil.getString(actionRequest, "preferences1");
		String preferences2 = ParamUtil.getString(actionRequest, "preferences2");
		
		Map <String, String> preferencesMap1 = new HashMap<String, String>();
		Map <String, String> preferencesMap2 = new HashMap<String, String>();
		Map <String, String> preferencesMapKeyDiffs = new HashMap<String, String>();
		Map <String, String> preferencesMapValueDiffs = new HashMap<String, String>();
		
		try {
			Document document1 = SAXReaderUtil.read(preferences1);
			Document document2 = SAXReaderUtil.read(preferences2);
			
			List<Node> nodes1 = document1.selectNodes("/portlet-preferences/preference");

			for(Node node : nodes1) {
				Element element = (Element) node;
				
				Element name = (Element) element.selectSingleNode("name");
				Element value = (Element) element.selectSingleNode("value");
				
				preferencesMap1.put(name.getText(), (value == null) ? "" : value.getTextTrim());
			}
			
			List<Node> nodes2 = document2.selectNodes("/portlet-preferences/preference");

			for(Node node : nodes2) {
				Element element = (Element) node;
				
				Element name = (Element) element.selectSingleNode("name");
				Element value = (Element) element.selectSingleNode("value");
				
				preferencesMap2.put(name.getText(), (value == null) ? "" : value.getTextTrim());
			}
			
			// Iterates only over the second map, so the direction matters, and the values reported
			// are those from the second document.
			for (Map.Entry<String, String> entry : preferencesMap2.entrySet()) {
			    String key = entry.getKey();
			    String value = entry.getValue();
			    
			    if(!preferencesMap1.containsKey(key)) {
			    	preferencesMapKeyDiffs.put(key, value);
			    }
			    else {    	
			    	if(!ObjectUtils.equals(preferencesMap1.get(key), value)) {
				    	preferencesMapValueDiffs.put(key, value);
			    	}
			    }
			}
			
			log.info("KEYS no presentes");
			for (Map.Entry<String, String> entry : preferencesMapKeyDiffs.entrySet()) {
			    String key = entry.getKey();
			    String value = entry.getValue();

			    log.info("key: " + key + ", value: " + value);
			}
			
			log.info("VALUES diferentes");
			for (Map.Entry<String, String> entry : preferencesMapValueDiffs.entrySet()) {
			    String key = entry.getKey();
			    String value = entry.getValue();

			    log.info("key: " + key + ", value: " + value);
			}
		} catch (DocumentException e) {
			// Unparsable XML prints the stack trace and logs no differences.
			e.printStackTrace();
		}
	}
}
