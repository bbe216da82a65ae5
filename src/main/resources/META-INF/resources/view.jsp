<%@ include file="/init.jsp" %>

<%@ page import="com.liferay.portal.kernel.util.ArrayUtil" %>

<%
String[] tabNames = {"articles", "calendarbookings", "database", "documents", "indexer", "mail", "organizations", "pages", "portlets", "preferences", "roles", "structures", "templates", "users", "vocabularies"};

String tabs = ParamUtil.getString(renderRequest, "tabs");

if (!ArrayUtil.contains(tabNames, tabs)) {
	tabs = tabNames[0];
}
%>

<ul class="tabs">

	<%
	for (String tabName : tabNames) {
	%>

		<portlet:renderURL var="tabURL">
			<portlet:param name="tabs" value="<%= tabName %>" />
		</portlet:renderURL>

		<li class="<%= tabName.equals(tabs) ? "active" : "" %>"><a href="<%= tabURL %>"><%= LanguageUtil.get(request, tabName) %></a></li>

	<%
	}
	%>

</ul>

<div class="tab tab-<%= tabs %>">
	<jsp:include page='<%= "/tabs/" + tabs + ".jsp" %>' />
</div>
