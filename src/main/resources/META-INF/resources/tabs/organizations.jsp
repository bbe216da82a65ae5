<%@ include file="/init.jsp" %>

<%
String namespace = renderResponse.getNamespace();
%>

<%= form(renderResponse, "deleteOrganization", field(namespace, "organizationId") + check(namespace, "update")) %>
