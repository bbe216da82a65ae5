<%@ include file="/init.jsp" %>

<%@ page import="com.liferay.dynamic.data.mapping.model.DDMStructure" %>
<%@ page import="com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil" %>
<%@ page import="com.liferay.journal.model.JournalArticle" %>
<%@ page import="com.liferay.portal.kernel.util.PortalUtil" %>

<%
String namespace = renderResponse.getNamespace();
%>

<p>
	<a href="<%= resourceURL(renderResponse, "export") %>">export</a>
	<a href="<%= resourceURL(renderResponse, "export", "adt", "true") %>">export (adt)</a>
</p>

<%= form(renderResponse, "ddmStructureDelete", field(namespace, "structureId")) %>
<%= form(renderResponse, "ddmStructureMove", field(namespace, "structureId") + field(namespace, "scopeId") + check(namespace, "update")) %>
<%= form(renderResponse, "ddmStructuresMove", field(namespace, "structureId") + field(namespace, "scopeId")) %>

<table class="results structures">
	<tr><th>structureId</th><th>structureKey</th><th>name</th><th></th></tr>

	<%
	for (DDMStructure ddmStructure : DDMStructureLocalServiceUtil.getStructures(themeDisplay.getScopeGroupId(), PortalUtil.getClassNameId(JournalArticle.class))) {
		String structureId = String.valueOf(ddmStructure.getStructureId());
	%>

		<tr>
			<td><%= structureId %></td><td><%= HtmlUtil.escape(ddmStructure.getStructureKey()) %></td><td><%= HtmlUtil.escape(ddmStructure.getName(locale)) %></td>
			<td>
				<a href="<%= resourceURL(renderResponse, "export", "structureId", structureId) %>">export</a>
				<a href="<%= resourceURL(renderResponse, "export", "structureId", structureId, "adt", "true") %>">export (adt)</a>
				<a href="<%= resourceURL(renderResponse, "getTemplates", "structureId", structureId) %>">templates</a>
			</td>
		</tr>

	<%
	}
	%>

</table>
