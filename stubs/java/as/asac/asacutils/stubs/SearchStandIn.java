// Portal stand-in (stubs/): stands in for the portal's search engine.
package as.asac.asacutils.stubs;

import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.search.Document;
import com.liferay.portal.kernel.search.DocumentImpl;
import com.liferay.portal.kernel.search.Field;
import com.liferay.portal.kernel.search.Hits;
import com.liferay.portal.kernel.search.HitsImpl;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistry;
import com.liferay.portal.kernel.search.SearchContext;
import com.liferay.portal.kernel.search.SearchException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the portal's search engine and its indexers: one in-memory index of documents (uid,
 * entryClassName, entryClassPK, companyId, groupId, title) that each class's indexer reindexes,
 * deletes and searches. As in the portal, an indexer reindexes only its own class's entities, and its
 * search answers its own documents of the search context's company and groups. The index is the
 * seed's section "SearchIndex".
 */
public class SearchStandIn implements Store.Section {

	public static IndexerRegistry indexerRegistry() {
		return StandIn.of(IndexerRegistry.class, (name, args) -> {
			switch (name) {
				case "getIndexer": case "nullSafeGetIndexer": return indexer((args[0] instanceof Class) ? ((Class<?>)args[0]).getName() : (String)args[0]);
				default: return StandIn.UNSUPPORTED;
			}
		});
	}

	public static Indexer<Object> indexer(String className) {
		return StandIn.of(Indexer.class, (name, args) -> {
			switch (name) {
				case "getClassName": return className;
				case "getSearchClassNames": return new String[] {className};
				case "isIndexerEnabled": case "isVisible": return true;
				case "reindex":
					if (args.length == 2) {
						_index(Store.get(Store.type((String)args[0]), (Long)args[1]));
					}
					else if (args[0] instanceof String[]) {
						List<String> companyIds = Arrays.asList((String[])args[0]);
						Store.list(Store.type(className), model -> companyIds.contains(String.valueOf(Model.get(model, "companyId")))).forEach(SearchStandIn::_index);
					}
					else if (args[0] instanceof Collection) {
						((Collection<?>)args[0]).forEach(SearchStandIn::_index);
					}
					else if (!className.equals(Model.type(args[0]).getName())) {
						throw new SearchException("The indexer of " + className + " can't index a " + Model.type(args[0]).getName());
					}
					else {
						_index(args[0]);
					}
					return null;
				case "delete":
					if (args.length == 2) {
						_documents.remove(args[1]);
					}
					else {
						_documents.remove(_uid(args[0]));
					}
					return null;
				case "search": return _search(className, (SearchContext)args[0]);
				default: return StandIn.UNSUPPORTED;
			}
		});
	}

	@Override
	public void load(JSONArray json) {
		_documents.clear();
		for (int i = 0; i < json.length(); i++) {
			Map<String, Object> document = new LinkedHashMap<>(json.getJSONObject(i).toMap());
			_documents.put(String.valueOf(document.get(Field.UID)), document);
		}
	}

	@Override
	public JSONArray toJSON() {
		JSONArray json = new JSONArray();
		_documents.values().forEach(document -> json.put(new JSONObject(document)));
		return json;
	}

	private static long _entryClassPK(Object model) {
		return (model instanceof JournalArticle) ? ((JournalArticle)model).getResourcePrimKey() : Model.getLong(model, Store.primaryKey(Model.type(model)));
	}

	private static void _index(Object model) {
		if (model == null) {
			return;
		}
		Map<String, Object> document = new LinkedHashMap<>();
		document.put(Field.UID, _uid(model));
		document.put(Field.ENTRY_CLASS_NAME, Model.type(model).getName());
		document.put(Field.ENTRY_CLASS_PK, _entryClassPK(model));
		document.put(Field.COMPANY_ID, Model.get(model, "companyId"));
		document.put(Field.GROUP_ID, Model.get(model, "groupId"));
		document.put(Field.TITLE, Model.convert((Model.get(model, "title") != null) ? Model.get(model, "title") : Model.get(model, "name"), String.class));
		document.put("indexed", System.currentTimeMillis());
		_documents.put(String.valueOf(document.get(Field.UID)), document);
	}

	/**
	 * Filters only by entry class, company and group ids, unlike the portal's search: the
	 * keywords, query, filters, sort and start and end of the search context are ignored, and
	 * every stored field comes back as a keyword string.
	 */
	private static Hits _search(String className, SearchContext searchContext) {
		List<Document> documents = new ArrayList<>();
		long[] groupIds = searchContext.getGroupIds();
		for (Map<String, Object> fields : _documents.values()) {
			long groupId = (Long)Model.convert(fields.get(Field.GROUP_ID), long.class);
			if (className.equals(fields.get(Field.ENTRY_CLASS_NAME)) && String.valueOf(searchContext.getCompanyId()).equals(String.valueOf(fields.get(Field.COMPANY_ID))) &&
				((groupIds == null) || (groupIds.length == 0) || Arrays.stream(groupIds).anyMatch(id -> id == groupId))) {
				Document document = new DocumentImpl();
				fields.forEach((name, value) -> document.addKeyword(name, String.valueOf(value)));
				documents.add(document);
			}
		}
		Hits hits = new HitsImpl();
		hits.setDocs(documents.toArray(new Document[0]));
		hits.setLength(documents.size());
		return hits;
	}

	private static String _uid(Object model) {
		return Model.type(model).getName() + "_PORTLET_" + _entryClassPK(model);
	}

	private static final Map<String, Map<String, Object>> _documents = new LinkedHashMap<>();

}
