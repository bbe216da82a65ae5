<%@ include file="/init.jsp" %>

<%@ page import="com.liferay.portal.kernel.model.Layout" %>

<%
String namespace = renderResponse.getNamespace();

String portletId = ParamUtil.getString(renderRequest, "portletId");
%>

<%= form(renderResponse, "portletsSearch", field(namespace, "portletId")) %>

<%
List<Layout> layouts = (List<Layout>)request.getAttribute("layouts");

if (layouts != null) {
%>

	<table class="results layouts">
		<tr><th>plid</th><th>friendlyURL</th><th>name</th><th></th></tr>

		<%
		for (Layout layout : layouts) {
		%>

			<tr><td><%= layout.getPlid() %></td><td><%= HtmlUtil.escape(layout.getFriendlyURL()) %></td><td><%= HtmlUtil.escape(layout.getName(locale)) %></td><td><%= form(renderResponse, "deletePortletLayout", hidden(namespace, "plid", layout.getPlid()) + hidden(namespace, "portletId", portletId)) %></td></tr>

		<%
		}
		%>

	</table>

<%
}
%>
