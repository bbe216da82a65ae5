<%@ include file="/init.jsp" %>

<%@ page import="as.asac.asacutils.util.AdminDataBaseUtil" %>
<%@ page import="as.asac.asacutils.utils.DataBaseUtils" %>

<%
String sql = ParamUtil.getString(renderRequest, "sql");
String sqlException = ParamUtil.getString(renderRequest, "sqlException");

List<String> columns = (List<String>)request.getAttribute("columns");
List<Object[]> values = (List<Object[]>)request.getAttribute("values");
%>

<portlet:actionURL name="query" var="queryURL" />

<form action="<%= queryURL %>" method="post">
	<label><%= LanguageUtil.get(request, "query") %> <textarea name="<portlet:namespace />sql" rows="4" cols="80"><%= HtmlUtil.escape(sql) %></textarea></label>
	<button type="submit"><%= LanguageUtil.get(request, "query") %></button>
</form>

<portlet:actionURL name="update" var="updateURL" />

<form action="<%= updateURL %>" method="post">
	<label><%= LanguageUtil.get(request, "update") %> <textarea name="<portlet:namespace />sql" rows="4" cols="80"></textarea></label>
	<button type="submit"><%= LanguageUtil.get(request, "update") %></button>
</form>

<%
if (Validator.isNotNull(sqlException)) {
%>

	<pre class="sql-exception"><%= HtmlUtil.escape(sqlException) %></pre>

<%
}

if (columns != null) {
%>

	<table class="results">
		<tr>

			<%
			for (String column : columns) {
			%>

				<th><%= HtmlUtil.escape(column) %></th>

			<%
			}
			%>

		</tr>

		<%
		for (Object[] row : values) {
		%>

			<tr>

				<%
				for (Object value : row) {
				%>

					<td><%= HtmlUtil.escape(String.valueOf(value)) %></td>

				<%
				}
				%>

			</tr>

		<%
		}
		%>

	</table>

<%
}
%>

<h3><%= LanguageUtil.get(request, "tables") %></h3>

<ul class="tables">

	<%
	for (String table : DataBaseUtils.getTables()) {
	%>

		<li><b><%= HtmlUtil.escape(table) %></b>: <%= HtmlUtil.escape(StringUtil.merge(AdminDataBaseUtil.showColumns(table), ", ")) %></li>

	<%
	}
	%>

</ul>
