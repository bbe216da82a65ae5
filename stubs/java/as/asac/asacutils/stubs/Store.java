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
 * Stand-in for the portal's database behind its services: every model the stand-in services hand out,
 * by type and primary key, in memory. It is loaded from the seed's JSON ({"User": [{...}], ...}) and
 * read back in the same form.
 */
public class Store {

	public static void register(Class<?> type, String primaryKey) {
		_types.put(type.getSimpleName(), type);
		_primaryKeys.put(type, primaryKey);
	}

	public static String primaryKey(Class<?> type) {
		String primaryKey = _primaryKeys.get(type);
		return (primaryKey != null) ? primaryKey : Character.toLowerCase(type.getSimpleName().charAt(0)) + type.getSimpleName().substring(1) + "Id";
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
		T model = Model.create(type, fields);
		_table(type).put(id, model);
		return model;
	}

	public static <T> T add(Class<T> type, Object... keysAndValues) {
		Map<String, Object> fields = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			fields.put((String)keysAndValues[i], keysAndValues[i + 1]);
		}
		return add(type, fields);
	}

	public static <T> T get(Class<T> type, long primaryKey) {
		return type.cast(_table(type).get(primaryKey));
	}

	public static <T> List<T> list(Class<T> type) {
		return list(type, model -> true);
	}

	public static synchronized <T> List<T> list(Class<T> type, Predicate<T> filter) {
		List<T> models = new ArrayList<>();
		for (Object model : _table(type).values()) {
			if (filter.test(type.cast(model))) {
				models.add(type.cast(model));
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

	public static <T> List<T> page(List<T> models, int start, int end) {
		if ((start < 0) || (end < 0)) {
			return models;
		}
		return new ArrayList<>(models.subList(Math.min(start, models.size()), Math.min(end, models.size())));
	}

	public static synchronized void load(String json) {
		_data.clear();
		_counter = 1000;
		JSONObject seed = new JSONObject(json);
		for (String name : seed.keySet()) {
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
			for (Object model : models.values()) {
				Map<String, Object> fields = new LinkedHashMap<>();
				Model.fields(model).forEach((key, value) -> fields.put(key, (value instanceof Date) ? ((Date)value).toInstant().toString() : value));
				array.put(new JSONObject(fields));
			}
			json.put(type.getSimpleName(), array);
		});
		return json.toString(1);
	}

	public static long[] longs(Collection<?> values) {
		return values.stream().mapToLong(value -> (Long)Model.convert(value, long.class)).toArray();
	}

	public static List<Object> values(Object model, String field) {
		Object value = Model.get(model, field);
		return (value instanceof List) ? (List<Object>)value : (value == null) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value));
	}

	private static synchronized Map<Long, Object> _table(Class<?> type) {
		return _data.computeIfAbsent(type, key -> new LinkedHashMap<>());
	}

	private static long _counter = 1000;
	private static final Map<Class<?>, Map<Long, Object>> _data = new LinkedHashMap<>();
	private static final Map<Class<?>, String> _primaryKeys = new HashMap<>();
	private static final Map<String, Class<?>> _types = new HashMap<>();

	static {
		for (Class<?> type : new Class<?>[] {ClassName.class, Company.class, Group.class, Organization.class, Role.class, User.class, UserGroupRole.class}) {
			register(type, null);
		}
		register(Layout.class, "plid");
	}

}
