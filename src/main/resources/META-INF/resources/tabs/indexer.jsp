<%@ include file="/init.jsp" %>

<%
String namespace = renderResponse.getNamespace();
%>

<%= form(renderResponse, "deleteBrokenIndex", checks(namespace, "entities", "all", "folders", "files") + check(namespace, "update")) %>
<%= form(renderResponse, "reindex", checks(namespace, "entities", "all", "organizations", "users", "structures", "templates", "categories", "tags", "folders", "files", "articles", "events")) %>
