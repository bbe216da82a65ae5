<%@ include file="/init.jsp" %>
