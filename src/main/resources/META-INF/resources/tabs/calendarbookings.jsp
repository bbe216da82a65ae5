<%@ include file="/init.jsp" %>

<%
String namespace = renderResponse.getNamespace();
%>

<%= form(renderResponse, "deleteCalendar", field(namespace, "calendarId")) %>
<%= form(renderResponse, "deleteCalendarBookings", "") %>
