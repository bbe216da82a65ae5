// Portal stand-in (stubs/): stands in for the portal's calendar services.
package as.asac.asacutils.stubs;

import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.model.CalendarResource;
import com.liferay.calendar.service.CalendarBookingLocalServiceWrapper;
import com.liferay.calendar.service.CalendarLocalServiceWrapper;
import com.liferay.calendar.service.CalendarResourceLocalServiceWrapper;
import com.liferay.portal.kernel.exception.PortalException;

import java.util.List;

/**
 * Stand-in for the portal's calendar services: calendar resources, their calendars and the calendars'
 * bookings, on the in-memory Store. Deleting a resource deletes its calendars and their bookings.
 */
public class CalendarServices {

	public static class CalendarBookingLocalServiceStandIn extends CalendarBookingLocalServiceWrapper {

		public CalendarBookingLocalServiceStandIn() {
			// Passes no service to the wrapper. Any method not overridden here therefore throws
			// NullPointerException when called. Liferay's real service implements every method.
			super(null);
		}

		@Override
		public CalendarBooking deleteCalendarBooking(CalendarBooking calendarBooking) {
			return Store.remove(calendarBooking);
		}

		@Override
		public List<CalendarBooking> getCalendarBookings(int start, int end) {
			return Store.page(Store.list(CalendarBooking.class), start, end);
		}

		@Override
		public List<CalendarBooking> getCalendarBookings(long calendarId) {
			return Store.list(CalendarBooking.class, "calendarId", calendarId);
		}

	}

	public static class CalendarLocalServiceStandIn extends CalendarLocalServiceWrapper {

		public CalendarLocalServiceStandIn() {
			super(null);
		}

		@Override
		public Calendar fetchCalendar(long calendarId) {
			return Store.get(Calendar.class, calendarId);
		}

		@Override
		public void updateCalendar(long calendarId, boolean defaultCalendar) throws PortalException {
			Calendar calendar = PortalServices.found(fetchCalendar(calendarId), Calendar.class, calendarId);
			calendar.setDefaultCalendar(defaultCalendar);
			Store.update(calendar);
		}

	}

	public static class CalendarResourceLocalServiceStandIn extends CalendarResourceLocalServiceWrapper {

		public CalendarResourceLocalServiceStandIn() {
			super(null);
		}

		@Override
		public CalendarResource deleteCalendarResource(CalendarResource calendarResource) {
			for (Calendar calendar : Store.list(Calendar.class, "calendarResourceId", calendarResource.getCalendarResourceId())) {
				Store.list(CalendarBooking.class, "calendarId", calendar.getCalendarId()).forEach(Store::remove);
				Store.remove(calendar);
			}
			return Store.remove(calendarResource);
		}

		@Override
		public CalendarResource fetchCalendarResource(long classNameId, long classPK) {
			return Store.first(CalendarResource.class, "classNameId", classNameId, "classPK", classPK);
		}

	}

	public static void register() {
		Store.register(Calendar.class, null);
		Store.register(CalendarBooking.class, null);
		Store.register(CalendarResource.class, null);
		PortalStandIn.register(com.liferay.calendar.service.CalendarBookingLocalService.class, new CalendarBookingLocalServiceStandIn());
		PortalStandIn.register(com.liferay.calendar.service.CalendarLocalService.class, new CalendarLocalServiceStandIn());
		PortalStandIn.register(com.liferay.calendar.service.CalendarResourceLocalService.class, new CalendarResourceLocalServiceStandIn());
		Model.on(Calendar.class, "getCalendarResource", (calendar, args) -> Store.get(CalendarResource.class, ((Calendar)calendar).getCalendarResourceId()));
		Model.on(CalendarResource.class, "getDefaultCalendar", (calendarResource, args) -> Store.first(Calendar.class, "calendarResourceId", ((CalendarResource)calendarResource).getCalendarResourceId(), "defaultCalendar", true));
	}

}
