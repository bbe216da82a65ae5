<%@ include file="/init.jsp" %>

<%@ page import="com.liferay.asset.kernel.model.AssetCategory" %>
<%@ page import="com.liferay.asset.kernel.model.AssetTag" %>
<%@ page import="com.liferay.asset.kernel.model.AssetVocabulary" %>
<%@ page import="com.liferay.asset.kernel.service.AssetTagLocalServiceUtil" %>
<%@ page import="com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil" %>
<%@ page import="com.liferay.dynamic.data.mapping.model.DDMTemplate" %>
<%@ page import="com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil" %>
<%@ page import="com.liferay.journal.model.JournalArticle" %>
<%@ page import="com.liferay.portal.kernel.security.permission.ActionKeys" %>

<%@ page import="java.util.LinkedHashMap" %>
<%@ page import="java.util.Map" %>

<%
String namespace = renderResponse.getNamespace();

StringBuilder vocabularySelects = new StringBuilder();

List<AssetVocabulary> vocabularies = new java.util.ArrayList<AssetVocabulary>(AssetVocabularyLocalServiceUtil.getGroupVocabularies(themeDisplay.getScopeGroupId()));

vocabularies.addAll(AssetVocabularyLocalServiceUtil.getGroupVocabularies(themeDisplay.getCompanyGroupId()));

Map<String, String> allCategories = new LinkedHashMap<String, String>();

for (AssetVocabulary assetVocabulary : vocabularies) {
	Map<String, String> vocabularyCategories = new LinkedHashMap<String, String>();

	for (AssetCategory assetCategory : assetVocabulary.getCategories()) {
		vocabularyCategories.put(String.valueOf(assetCategory.getCategoryId()), assetCategory.getTitle(locale));
	}

	allCategories.putAll(vocabularyCategories);

	vocabularySelects.append(select(namespace, "assetCategoryIds_" + assetVocabulary.getVocabularyId(), vocabularyCategories, true));
}

String categories = select(namespace, "assetCategoryIds", allCategories, true) + vocabularySelects;

Map<String, String> templates = new LinkedHashMap<String, String>();

for (DDMTemplate ddmTemplate : DDMTemplateLocalServiceUtil.getDDMTemplates(-1, -1)) {
	if ((ddmTemplate.getGroupId() == themeDisplay.getScopeGroupId()) || (ddmTemplate.getGroupId() == themeDisplay.getCompanyGroupId())) {
		templates.put(String.valueOf(ddmTemplate.getTemplateId()), ddmTemplate.getName(locale));
	}
}

Map<String, String> tags = new LinkedHashMap<String, String>();

for (AssetTag assetTag : AssetTagLocalServiceUtil.getAssetTags(-1, -1)) {
	if (assetTag.getGroupId() == themeDisplay.getScopeGroupId()) {
		tags.put(assetTag.getName(), assetTag.getName());
	}
}

Map<String, String> actionIds = new LinkedHashMap<String, String>();

for (String actionId : new String[] {ActionKeys.VIEW, ActionKeys.UPDATE, ActionKeys.DELETE, ActionKeys.PERMISSIONS, ActionKeys.ADD_DISCUSSION}) {
	actionIds.put(actionId, actionId);
}

String assetFilters = categories + select(namespace, "assetTagNames", tags, true);
%>

<%= form(renderResponse, "changeDDMStructure", field(namespace, "structureIdFrom") + field(namespace, "structureIdTo") + assetFilters + check(namespace, "update")) %>
<%= form(renderResponse, "chechkArticlesCategories", field(namespace, "structureKey") + check(namespace, "update") + check(namespace, "showVocabularies") + check(namespace, "showCategories")) %>
<%= form(renderResponse, "cleanScriptsFromJournalArticles", field(namespace, "articleId") + field(namespace, "structureKey") + check(namespace, "update")) %>
<%= form(renderResponse, "cleanStylesFromJournalArticles", field(namespace, "articleId") + field(namespace, "structureKey") + check(namespace, "update")) %>
<%= form(renderResponse, "createDefaultContents", field(namespace, "total")) %>
<%= form(renderResponse, "deleteJournalArticle", field(namespace, "articleId") + field(namespace, "id") + check(namespace, "update")) %>
<%= form(renderResponse, "deleteJournalArticles", field(namespace, "structureKey") + check(namespace, "update")) %>
<%= form(renderResponse, "duplicateJournalArticles", field(namespace, "articleId") + field(namespace, "total")) %>
<%= form(renderResponse, "expirationJournalArticles", field(namespace, "structureKey") + check(namespace, "expiration") + field(namespace, "expirationDate").replace("type=\"text\"", "type=\"date\"")) %>
<%= form(renderResponse, "normalizeJournalURL", field(namespace, "structureKey") + field(namespace, "articleId") + check(namespace, "decode") + check(namespace, "update")) %>
<%= form(renderResponse, "permissionsJournalArticles", field(namespace, "structureKey") + select(namespace, "actionIds", actionIds, true) + field(namespace, "roleId") + check(namespace, "enabled")) %>
<%= form(renderResponse, "reindexJournalArticles", field(namespace, "articleId") + field(namespace, "structureId") + check(namespace, "update")) %>
<%= form(renderResponse, "searchJournalArticles", field(namespace, "articleId") + field(namespace, "keywords") + field(namespace, "structureKey") + field(namespace, "structureId") + assetFilters + check(namespace, "update") + check(namespace, "replace") + field(namespace, "replaceText")) %>
<%= form(renderResponse, "updateArticlesDefaultTemplate", check(namespace, "update") + field(namespace, "templateId") + field(namespace, "scope") + select(namespace, "deleteTemplateIds", templates, true)) %>
<%= form(renderResponse, "updateArticlesDisplayPage", field(namespace, "structureId") + categories + check(namespace, "update") + field(namespace, "plid")) %>

<%
List<JournalArticle> articles = (List<JournalArticle>)request.getAttribute("articles");

if (articles != null) {
%>

	<table class="results articles">
		<tr><th>id</th><th>articleId</th><th>version</th><th>title</th><th>urlTitle</th><th>structureKey</th></tr>

		<%
		for (JournalArticle article : articles) {
		%>

			<tr><td><%= article.getId() %></td><td><%= HtmlUtil.escape(article.getArticleId()) %></td><td><%= article.getVersion() %></td><td><%= HtmlUtil.escape(article.getTitle(locale)) %></td><td><%= HtmlUtil.escape(article.getUrlTitle()) %></td><td><%= HtmlUtil.escape(article.getDDMStructureKey()) %></td></tr>

		<%
		}
		%>

	</table>

<%
}
%>
