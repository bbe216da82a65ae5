<%@ include file="/init.jsp" %>

<%
String namespace = renderResponse.getNamespace();
%>

<%= form(renderResponse, "updatePassword", field(namespace, "userId") + field(namespace, "emailAddress") + field(namespace, "password").replace("type=\"text\"", "type=\"password\"") + check(namespace, "update")) %>
