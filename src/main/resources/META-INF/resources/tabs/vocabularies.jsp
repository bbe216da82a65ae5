<%@ include file="/init.jsp" %>

<%
String namespace = renderResponse.getNamespace();
%>

<%= form(renderResponse, "deleteAssetCategoryProperty", field(namespace, "categoryPropertyId") + check(namespace, "update")) %>
<%= form(renderResponse, "vocabularyMove", field(namespace, "vocabularyId") + field(namespace, "scopeId")) %>
<%= form(renderResponse, "vocabularyPermissionsGuest", field(namespace, "vocabularyId") + check(namespace, "enabled")) %>
