// Portal stand-in (stubs/): stands in for the portal's model implementations.
package as.asac.asacutils.stubs;

import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the portal's model implementations (UserImpl, LayoutImpl, JournalArticleImpl, ...):
 * one map-backed object behind every model interface. getX() and isX() read the field x, setX(v)
 * writes it; getX(Locale) and getXMap() read a localized field (a plain string or a map by language
 * id); as in the portal's models, an unset string reads as "". Methods that do more than that are
 * registered with on(...) by the services that own them.
 */
public class Model implements InvocationHandler {

	public interface Behaviour {

		public Object call(Object model, Object[] args) throws Exception;

	}

	public static <T> T create(Class<T> type, Map<String, Object> fields) {
		return type.cast(Proxy.newProxyInstance(Model.class.getClassLoader(), new Class<?>[] {type}, new Model(type, fields)));
	}

	public static Map<String, Object> fields(Object model) {
		return ((Model)Proxy.getInvocationHandler(model))._fields;
	}

	public static Class<?> type(Object model) {
		return ((Model)Proxy.getInvocationHandler(model))._type;
	}

	public static Object get(Object model, String field) {
		return fields(model).get(field);
	}

	public static long getLong(Object model, String field) {
		return (Long)convert(get(model, field), long.class);
	}

	public static void on(Class<?> type, String method, Behaviour behaviour) {
		_behaviours.put(type.getSimpleName() + "." + method, behaviour);
	}

	public static Object convert(Object value, Class<?> type) {
		if (type == long.class || type == Long.class) {
			return (value == null) ? 0L : (value instanceof Number) ? ((Number)value).longValue() : Long.valueOf(value.toString());
		}
		if (type == int.class || type == Integer.class) {
			return (value == null) ? 0 : (value instanceof Number) ? ((Number)value).intValue() : Integer.valueOf(value.toString());
		}
		if (type == double.class || type == Double.class) {
			return (value == null) ? 0D : (value instanceof Number) ? ((Number)value).doubleValue() : Double.valueOf(value.toString());
		}
		if (type == boolean.class || type == Boolean.class) {
			return (value == null) ? false : (value instanceof Boolean) ? value : Boolean.valueOf(value.toString());
		}
		if (type == String.class) {
			return (value == null) ? null : (value instanceof Map) ? localized(value, LocaleUtil.getSiteDefault()) : value.toString();
		}
		if (type == Date.class && value != null && !(value instanceof Date)) {
			if (value instanceof Number) {
				return new Date(((Number)value).longValue());
			}
			String text = value.toString();
			return Date.from((text.length() == 10) ? LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant() : Instant.parse(text));
		}
		if ((type == long[].class) && (value instanceof List)) {
			return Store.longs((List<?>)value);
		}
		if (type == Locale.class && value != null) {
			return LocaleUtil.fromLanguageId(value.toString());
		}
		return value;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		int count = (args == null) ? 0 : args.length;
		Behaviour behaviour = _behaviours.get(_type.getSimpleName() + "." + name);
		if (behaviour != null) {
			return behaviour.call(proxy, (args == null) ? new Object[0] : args);
		}
		if (name.equals("equals")) {
			return (args[0] != null) && Proxy.isProxyClass(args[0].getClass()) && (Proxy.getInvocationHandler(args[0]) instanceof Model) && (type(args[0]) == _type) &&
				String.valueOf(_primaryKey()).equals(String.valueOf(((Model)Proxy.getInvocationHandler(args[0]))._primaryKey()));
		}
		if (name.equals("hashCode")) {
			// Hashes the primary key's text, so the values differ from the portal's models, which
			// hash the numeric key itself.
			return String.valueOf(_primaryKey()).hashCode();
		}
		if (name.equals("toString")) {
			return _type.getSimpleName() + _fields;
		}
		if (name.equals("getModelClassName")) {
			return _type.getName();
		}
		if (name.equals("getPrimaryKey") || name.equals("getPrimaryKeyObj")) {
			return convert(_fields.get(Store.primaryKey(_type)), method.getReturnType() == Object.class ? long.class : method.getReturnType());
		}
		if (name.startsWith("set") && (count >= 1)) {
			String field = field(name.substring(3));
			if (args[0] instanceof UnicodeProperties) {
				_fields.put(field.replaceFirst("Properties$", ""), args[0].toString());
			}
			else if (field.endsWith("Map") && (args[0] instanceof Map)) {
				Map<String, Object> values = new LinkedHashMap<>();
				((Map<?, ?>)args[0]).forEach((locale, value) -> values.put(LocaleUtil.toLanguageId((Locale)locale), value));
				_fields.put(field.substring(0, field.length() - 3), values);
			}
			else if ((count == 2) && (args[1] instanceof Locale)) {
				Object values = _fields.get(field);
				Map<String, Object> map = (values instanceof Map) ? (Map<String, Object>)values : new LinkedHashMap<>();
				map.put(LocaleUtil.toLanguageId((Locale)args[1]), args[0]);
				_fields.put(field, map);
			}
			else {
				_fields.put(field, args[0]);
			}
			return null;
		}
		String field = name.startsWith("get") ? field(name.substring(3)) : name.startsWith("is") ? field(name.substring(2)) : null;
		if (field == null) {
			// Methods other than get, is and set ones throw here unless a service registered them
			// with on(...), whereas the portal's models implement them.
			throw new UnsupportedOperationException(_type.getSimpleName() + "." + name);
		}
		Class<?> returnType = method.getReturnType();
		if (returnType == UnicodeProperties.class) {
			UnicodeProperties properties = new UnicodeProperties(true);
			Object value = _fields.get(field.replaceFirst("Properties$", ""));
			properties.fastLoad((value == null) ? "" : value.toString());
			return properties;
		}
		if ((count == 0) && field.endsWith("Map") && (returnType == Map.class)) {
			Object value = _fields.get(field.substring(0, field.length() - 3));
			Map<Locale, String> map = new HashMap<>();
			if (value instanceof Map) {
				((Map<?, ?>)value).forEach((languageId, text) -> map.put(LocaleUtil.fromLanguageId(languageId.toString()), String.valueOf(text)));
			}
			else if (value != null) {
				map.put(LocaleUtil.getSiteDefault(), value.toString());
			}
			return map;
		}
		Object value = _fields.get(field);
		if ((count >= 1) && (returnType == String.class)) {
			Locale locale = (args[0] instanceof Locale) ? (Locale)args[0] : (args[0] instanceof String) ? LocaleUtil.fromLanguageId((String)args[0]) : null;
			return localized(value, locale);
		}
		if ((value == null) && (returnType == List.class)) {
			return new java.util.ArrayList<>();
		}
		if ((value == null) && (returnType == String.class)) {
			return "";
		}
		return convert(value, returnType);
	}

	/**
	 * The field of a property, as a bean names it: "Name" is "name", "DDMStructureKey" is
	 * "ddmStructureKey", "URLTitle" is "urlTitle".
	 */
	public static String field(String property) {
		int upper = 0;
		while ((upper < property.length()) && Character.isUpperCase(property.charAt(upper))) {
			upper++;
		}
		if ((upper > 1) && (upper < property.length())) {
			upper--;
		}
		return property.substring(0, upper).toLowerCase() + property.substring(upper);
	}

	private static String localized(Object value, Locale locale) {
		if (value instanceof Map) {
			Map<?, ?> map = (Map<?, ?>)value;
			Object text = (locale == null) ? null : map.get(LocaleUtil.toLanguageId(locale));
			if ((text == null) && !map.isEmpty()) {
				text = map.values().iterator().next();
			}
			return (text == null) ? "" : text.toString();
		}
		return (value == null) ? "" : value.toString();
	}

	private Object _primaryKey() {
		return _fields.get(Store.primaryKey(_type));
	}

	private Model(Class<?> type, Map<String, Object> fields) {
		_type = type;
		_fields = fields;
	}

	private static final Map<String, Behaviour> _behaviours = new HashMap<>();

	private final Map<String, Object> _fields;
	private final Class<?> _type;

}
