/*
 * Action helpers that remove calendar data for the current site using Liferay's calendar services.
 * deleteCalendar works on one calendar chosen by a request parameter. deleteCalendarBookings finds
 * the site's own calendar resource, a Group-owned resource keyed by scopeGroupId, and deletes
 * every booking in its default calendar. Both read the ThemeDisplay from the request attribute, so
 * they need a portal action request that carries it.
 */
package as.asac.asacutils.utils;

import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.model.CalendarResource;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.calendar.service.CalendarLocalServiceUtil;
import com.liferay.calendar.service.CalendarResourceLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.List;
import java.util.Locale;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

public class CalendarBookingUtils {

	private static Log log = LogFactoryUtil.getLog(JournalUtils.class);

	public static void deleteCalendar(
			ActionRequest actionRequest,
			ActionResponse actionResponse) throws PortalException, SystemException {		
		log.info("deleteCalendar");
	    ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		long userId = themeDisplay.getUserId();
		Locale defaultLocale = PortalUtil.getSiteDefaultLocale(scopeGroupId);
		// Defaults to 0 when the parameter is absent, in which case fetchCalendar finds nothing
		// and nothing is deleted.
		long calendarId = ParamUtil.getLong(actionRequest, "calendarId");
		log.debug("calendarId: " + calendarId);
		try {
			Calendar calendar = CalendarLocalServiceUtil.fetchCalendar(calendarId);
			if (Validator.isNotNull(calendar)){
				// Clears the calendar's default flag before the resource that owns the calendar is
				// deleted.
				CalendarLocalServiceUtil.updateCalendar(calendarId, false);
				CalendarResourceLocalServiceUtil.deleteCalendarResource(calendar.getCalendarResource());
			}
		} catch (Exception e) {
			log.error(e);			
		}
	}
	
	public static void deleteCalendarBookings(
			ActionRequest actionRequest,
			ActionResponse actionResponse) throws PortalException, SystemException {		
		log.info("deleteCalendarBookings");
	    ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		long userId = themeDisplay.getUserId();
		Locale defaultLocale = PortalUtil.getSiteDefaultLocale(scopeGroupId);
		// Site calendar resources are keyed by the Group class name id plus the group id, here the
		// scope group.
		long classNameId = ClassNameLocalServiceUtil.getClassNameId(Group.class.getName());
		long classPK = scopeGroupId;
		CalendarResource calendarResource = CalendarResourceLocalServiceUtil.fetchCalendarResource(classNameId, classPK);
		// A site without a calendar resource has nothing to delete.
		if (Validator.isNull(calendarResource)) {
			return;
		}
		Calendar calendar = calendarResource.getDefaultCalendar();
		// Only the default calendar's bookings are collected, so other calendars of the same
		// resource keep theirs.
		List<CalendarBooking> calendarBookings = CalendarBookingLocalServiceUtil.getCalendarBookings(calendar.getCalendarId());
		for (CalendarBooking calendarBooking : calendarBookings) {
			CalendarBookingLocalServiceUtil.deleteCalendarBooking(calendarBooking);			
		}
				
	}
	
}
