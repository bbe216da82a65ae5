<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>

<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>

<%@ page import="com.liferay.portal.kernel.language.LanguageUtil" %>
<%@ page import="com.liferay.portal.kernel.theme.ThemeDisplay" %>
<%@ page import="com.liferay.portal.kernel.util.HtmlUtil" %>
<%@ page import="com.liferay.portal.kernel.util.ParamUtil" %>
<%@ page import="com.liferay.portal.kernel.util.StringUtil" %>
<%@ page import="com.liferay.portal.kernel.util.Validator" %>
<%@ page import="com.liferay.portal.kernel.util.WebKeys" %>

<%@ page import="java.util.List" %>

<portlet:defineObjects />

<%
ThemeDisplay themeDisplay = (ThemeDisplay)request.getAttribute(WebKeys.THEME_DISPLAY);

java.util.Locale locale = themeDisplay.getLocale();
%>

<%!
private static String check(String namespace, String name) {
	return "<label><input type=\"checkbox\" name=\"" + namespace + name + "\" value=\"true\" /> " + name + "</label> ";
}

private static String area(String namespace, String name) {
	return "<label>" + name + " <textarea name=\"" + namespace + name + "\" rows=\"3\" cols=\"60\"></textarea></label> ";
}

private static String checks(String namespace, String name, String... values) {
	StringBuilder sb = new StringBuilder(name + ":");

	for (String value : values) {
		sb.append(" <label><input type=\"checkbox\" name=\"" + namespace + name + "\" value=\"" + value + "\" /> " + value + "</label>");
	}

	return sb.append(" ").toString();
}

private static String field(String namespace, String name) {
	return "<label>" + name + " <input type=\"text\" name=\"" + namespace + name + "\" /></label> ";
}

private static String hidden(String namespace, String name, Object value) {
	return "<input type=\"hidden\" name=\"" + namespace + name + "\" value=\"" + HtmlUtil.escape(String.valueOf(value)) + "\" />";
}

private static String form(javax.portlet.RenderResponse renderResponse, String action, String fields) {
	javax.portlet.PortletURL actionURL = renderResponse.createActionURL();

	actionURL.setParameter(javax.portlet.ActionRequest.ACTION_NAME, action);

	return "<form action=\"" + HtmlUtil.escape(actionURL.toString()) + "\" method=\"post\"><b>" + action + "</b> " + fields + "<button type=\"submit\">" + action + "</button></form>";
}

private static String resourceURL(javax.portlet.RenderResponse renderResponse, String resourceId, String... namesAndValues) {
	javax.portlet.ResourceURL resourceURL = renderResponse.createResourceURL();

	resourceURL.setResourceID(resourceId);

	for (int i = 0; i < namesAndValues.length; i += 2) {
		resourceURL.setParameter(namesAndValues[i], namesAndValues[i + 1]);
	}

	return resourceURL.toString();
}

private static java.util.Map<String, String> options(String... values) {
	java.util.Map<String, String> options = new java.util.LinkedHashMap<String, String>();

	for (String value : values) {
		options.put(value, value);
	}

	return options;
}

private static String select(String namespace, String name, java.util.Map<String, String> options, boolean multiple) {
	StringBuilder sb = new StringBuilder("<label>" + name + " <select name=\"" + namespace + name + "\"" + (multiple ? " multiple=\"multiple\"" : "") + ">");

	if (!multiple) {
		sb.append("<option value=\"\"></option>");
	}

	for (java.util.Map.Entry<String, String> option : options.entrySet()) {
		sb.append("<option value=\"" + HtmlUtil.escape(option.getKey()) + "\">" + HtmlUtil.escape(option.getValue()) + "</option>");
	}

	return sb.append("</select></label> ").toString();
}
%>
