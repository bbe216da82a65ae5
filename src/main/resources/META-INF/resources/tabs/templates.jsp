<%@ include file="/init.jsp" %>

<%@ page import="as.asac.asacutils.utils.DDMTemplateUtils" %>

<%@ page import="com.liferay.dynamic.data.mapping.model.DDMTemplate" %>

<%
String namespace = renderResponse.getNamespace();

String searchText = ParamUtil.getString(renderRequest, "searchText");
boolean adt = ParamUtil.getBoolean(renderRequest, "adt");
boolean exact = ParamUtil.getBoolean(renderRequest, "exact");

String search = hidden(namespace, "searchText", searchText) + hidden(namespace, "adt", adt) + hidden(namespace, "exact", exact);
%>

<%= form(renderResponse, "ddmTemplatesADTMove", field(namespace, "templateId") + field(namespace, "scopeId")) %>
<%= form(renderResponse, "ddmTemplatesMove", field(namespace, "templateId") + field(namespace, "scopeId")) %>
<%= form(renderResponse, "ddmTemplatesSearchTemplates", field(namespace, "searchText") + check(namespace, "adt")) %>
<%= form(renderResponse, "ddmTemplatesUpdateTemplatesView", field(namespace, "templateId") + field(namespace, "actualText") + field(namespace, "newText") + check(namespace, "adt")) %>

<%
List<DDMTemplate> templates = (List<DDMTemplate>)request.getAttribute("templates");

if (templates != null) {
%>

	<table class="results templates">
		<tr><th>templateId</th><th>templateKey</th><th>name</th></tr>

		<%
		for (DDMTemplate ddmTemplate : templates) {
		%>

			<tr><td><%= ddmTemplate.getTemplateId() %></td><td><%= HtmlUtil.escape(ddmTemplate.getTemplateKey()) %></td><td><%= HtmlUtil.escape(ddmTemplate.getName(locale)) %></td></tr>

		<%
		}
		%>

	</table>

<%
}
%>

<portlet:renderURL var="searchURL">
	<portlet:param name="tabs" value="templates" />
</portlet:renderURL>

<form action="<%= searchURL %>" method="post">
	<%= field(namespace, "searchText").replace("/>", "value=\"" + HtmlUtil.escape(searchText) + "\" />") + check(namespace, "adt").replace("/>", adt ? "checked=\"checked\" />" : "/>") + check(namespace, "exact").replace("/>", exact ? "checked=\"checked\" />" : "/>") %>
	<button type="submit">searchTemplates</button>
</form>

<%
StringBuilder rows = new StringBuilder();

for (DDMTemplate ddmTemplate : DDMTemplateUtils.searchTemplates(searchText, adt, exact, themeDisplay)) {
	String formId = namespace + "deleteTemplate" + ddmTemplate.getTemplateId();

	rows.append("<tr><td><input type=\"checkbox\" name=\"" + namespace + "templateIds\" value=\"" + ddmTemplate.getTemplateId() + "\" /></td><td>" + ddmTemplate.getTemplateId() + "</td><td>" + HtmlUtil.escape(ddmTemplate.getTemplateKey()) + "</td><td>" + HtmlUtil.escape(ddmTemplate.getName(locale)) + "</td><td><button type=\"submit\" form=\"" + formId + "\">deleteTemplate</button></td></tr>");
%>

	<%= form(renderResponse, "deleteTemplate", hidden(namespace, "templateId", ddmTemplate.getTemplateId()) + search).replace(" method=\"post\">", " method=\"post\" id=\"" + formId + "\">").replaceAll("<b>\\w*</b> |<button.*</button>", "") %>

<%
}
%>

<%= form(renderResponse, "deleteTemplates", "<table class=\"results search-templates\"><tr><th></th><th>templateId</th><th>templateKey</th><th>name</th><th></th></tr>" + rows + "</table>" + search) %>
