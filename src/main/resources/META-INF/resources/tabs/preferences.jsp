<%@ include file="/init.jsp" %>

<%
String namespace = renderResponse.getNamespace();
%>

<%= form(renderResponse, "comparePreferences", area(namespace, "preferences1") + area(namespace, "preferences2")) %>
<%= form(renderResponse, "deletePortletPreferences", field(namespace, "plid") + field(namespace, "portletId") + check(namespace, "contains") + check(namespace, "update")) %>
<%= form(renderResponse, "updatePortletPreferences", field(namespace, "portletId") + field(namespace, "portletPreferencesNames") + field(namespace, "portletPreferencesValues") + field(namespace, "portletPreferencesReplaces") + check(namespace, "update")) %>
