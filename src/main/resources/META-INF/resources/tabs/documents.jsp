<%@ include file="/init.jsp" %>

<%@ page import="com.liferay.portal.kernel.security.permission.ActionKeys" %>

<%
String namespace = renderResponse.getNamespace();
%>

<%= form(renderResponse, "deleteIndexByFileEntryId", field(namespace, "fileEntryId")) %>
<%= form(renderResponse, "deleteIndexByFolderId", field(namespace, "folderId")) %>
<%= form(renderResponse, "documentsPermissions", field(namespace, "folderId") + field(namespace, "roleId") + select(namespace, "dlFolderActionIds", options(ActionKeys.VIEW, ActionKeys.UPDATE, ActionKeys.DELETE, ActionKeys.ADD_DOCUMENT, ActionKeys.ADD_SUBFOLDER, ActionKeys.PERMISSIONS), true) + select(namespace, "dlFileEntryActionIds", options(ActionKeys.VIEW, ActionKeys.UPDATE, ActionKeys.DELETE, ActionKeys.PERMISSIONS), true) + check(namespace, "update")) %>
<%= form(renderResponse, "documentsPreview", field(namespace, "folderId")) %>
<%= form(renderResponse, "listDocuments", "") %>
<%= form(renderResponse, "reindexDocuments", field(namespace, "folderId") + field(namespace, "scopeGroupIdSelected")) %>
