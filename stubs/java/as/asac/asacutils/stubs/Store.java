// Portal stand-in (stubs/): stands in for the portal's database.
package as.asac.asacutils.stubs;

import com.liferay.portal.kernel.model.ClassName;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.UserGroupRole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the portal's database behind its services: the rows of every model the stand-in services
 * hand out, by type and primary key, in memory. As from a database, each read hands out a copy, which
 * changes nothing stored until it is written back with update. It is loaded from the seed's JSON
 * ({"User": [{...}], ...}) and read back in the same form.
 */
public class Store {

	public static void register(Class<?> type, String primaryKey) {
		_types.put(type.getSimpleName(), type);
		_primaryKeys.put(type, primaryKey);
	}

	public static String primaryKey(Class<?> type) {
		String primaryKey = _primaryKeys.get(type);
		return (primaryKey != null) ? primaryKey : Model.field(type.getSimpleName()) + "Id";
	}

	public static synchronized long increment() {
		return ++_counter;
	}

	public static synchronized <T> T add(Class<T> type, Map<String, Object> fields) {
		String primaryKey = primaryKey(type);
		long id = (Long)Model.convert(fields.get(primaryKey), long.class);
		if (id <= 0) {
			id = increment();
		}
		fields.put(primaryKey, id);
		_counter = Math.max(_counter, id);
		_table(type).put(id, _copy(fields));
		return Model.create(type, fields);
	}

	public static synchronized <T> T update(T model) {
		Class<?> type = Model.type(model);
		_table(type).put(Model.getLong(model, primaryKey(type)), _copy(Model.fields(model)));
		return model;
	}

	public static <T> T add(Class<T> type, Object... keysAndValues) {
		Map<String, Object> fields = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			fields.put((String)keysAndValues[i], keysAndValues[i + 1]);
		}
		return add(type, fields);
	}

	public static synchronized <T> T get(Class<T> type, long primaryKey) {
		Map<String, Object> fields = _table(type).get(primaryKey);
		return (fields == null) ? null : Model.create(type, _copy(fields));
	}

	public static <T> List<T> list(Class<T> type) {
		return list(type, model -> true);
	}

	public static synchronized <T> List<T> list(Class<T> type, Predicate<T> filter) {
		List<T> models = new ArrayList<>();
		for (Map<String, Object> fields : _table(type).values()) {
			T model = Model.create(type, _copy(fields));
			if (filter.test(model)) {
				models.add(model);
			}
		}
		return models;
	}

	public static <T> List<T> list(Class<T> type, Object... keysAndValues) {
		return list(type, model -> matches(model, keysAndValues));
	}

	public static <T> T first(Class<T> type, Object... keysAndValues) {
		List<T> models = list(type, keysAndValues);
		return models.isEmpty() ? null : models.get(0);
	}

	public static boolean matches(Object model, Object... keysAndValues) {
		for (int i = 0; i < keysAndValues.length; i += 2) {
			Object expected = keysAndValues[i + 1];
			Object value = Model.convert(Model.get(model, (String)keysAndValues[i]), (expected == null) ? Object.class : expected.getClass());
			if (!String.valueOf(expected).equals(String.valueOf(value))) {
				return false;
			}
		}
		return true;
	}

	public static <T> T remove(T model) {
		if (model != null) {
			_table(Model.type(model)).remove(Model.getLong(model, primaryKey(Model.type(model))));
		}
		return model;
	}

	public static <T> List<T> page(List<T> models, int start, int end, java.util.Comparator<? super T> comparator) {
		if (comparator != null) {
			models.sort(comparator);
		}
		return page(models, start, end);
	}

	public static <T> List<T> page(List<T> models, int start, int end) {
		// Either bound being negative gives back the whole list here; in the portal, only start
		// and end both equal to QueryUtil.ALL_POS (-1) mean the whole range.
		if ((start < 0) || (end < 0)) {
			return models;
		}
		return new ArrayList<>(models.subList(Math.min(start, models.size()), Math.min(end, models.size())));
	}

	/**
	 * A part of the seed that holds no models (the search index): loaded and read back by its owner.
	 */
	public interface Section {

		public void load(JSONArray json);

		public JSONArray toJSON();

	}

	public static void register(String name, Section section) {
		_sections.put(name, section);
	}

	public static Class<?> type(String className) {
		return _types.get(className.substring(className.lastIndexOf('.') + 1));
	}

	public static synchronized void load(String json) {
		_data.clear();
		_counter = 1000;
		JSONObject seed = new JSONObject(json);
		for (Section section : _sections.values()) {
			section.load(new JSONArray());
		}
		for (String name : seed.keySet()) {
			if (_sections.containsKey(name)) {
				_sections.get(name).load(seed.getJSONArray(name));
				continue;
			}
			Class<?> type = _types.get(name);
			if (type == null) {
				throw new IllegalArgumentException("Unknown type in the seed: " + name);
			}
			JSONArray models = seed.getJSONArray(name);
			for (int i = 0; i < models.length(); i++) {
				add(type, new LinkedHashMap<>(models.getJSONObject(i).toMap()));
			}
		}
	}

	public static synchronized String toJSON() {
		JSONObject json = new JSONObject();
		_data.forEach((type, models) -> {
			JSONArray array = new JSONArray();
			for (Map<String, Object> row : models.values()) {
				Map<String, Object> fields = new LinkedHashMap<>();
				row.forEach((key, value) -> fields.put(key, (value instanceof Date) ? ((Date)value).toInstant().toString() : value));
				array.put(new JSONObject(fields));
			}
			json.put(type.getSimpleName(), array);
		});
		_sections.forEach((name, section) -> json.put(name, section.toJSON()));
		return json.toString(1);
	}

	public static long[] longs(Collection<?> values) {
		return values.stream().mapToLong(value -> (Long)Model.convert(value, long.class)).toArray();
	}

	public static List<Object> values(Object model, String field) {
		Object value = Model.get(model, field);
		return (value instanceof List) ? (List<Object>)value : (value == null) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value));
	}

	private static Map<String, Object> _copy(Map<String, Object> fields) {
		Map<String, Object> copy = new LinkedHashMap<>();
		fields.forEach((key, value) -> copy.put(key, (value instanceof List) ? new ArrayList<>((List<?>)value) : (value instanceof Map) ? new LinkedHashMap<>((Map<?, ?>)value) : value));
		return copy;
	}

	private static synchronized Map<Long, Map<String, Object>> _table(Class<?> type) {
		return _data.computeIfAbsent(type, key -> new LinkedHashMap<>());
	}

	private static long _counter = 1000;
	private static final Map<Class<?>, Map<Long, Map<String, Object>>> _data = new LinkedHashMap<>();
	private static final Map<String, Section> _sections = new LinkedHashMap<>();
	private static final Map<Class<?>, String> _primaryKeys = new HashMap<>();
	private static final Map<String, Class<?>> _types = new HashMap<>();

	static {
		for (Class<?> type : new Class<?>[] {ClassName.class, Company.class, Group.class, Organization.class, Role.class, User.class, UserGroupRole.class}) {
			register(type, null);
		}
		register(Layout.class, "plid");
	}

}
