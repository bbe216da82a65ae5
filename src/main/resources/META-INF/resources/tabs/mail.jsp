<%@ include file="/init.jsp" %>

<%
String namespace = renderResponse.getNamespace();
%>

<%= form(renderResponse, "sendMail", field(namespace, "fromAddress") + field(namespace, "fromName") + field(namespace, "subject") + area(namespace, "text") + field(namespace, "tempPassword").replace("type=\"text\"", "type=\"password\"") + field(namespace, "test")) %>
