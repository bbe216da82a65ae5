// Portal stand-in (stubs/): stands in for the portal's utilities.
package as.asac.asacutils.stubs;

import com.liferay.portal.kernel.bean.BeanProperties;
import com.liferay.portal.kernel.bean.BeanPropertiesUtil;
import com.liferay.portal.kernel.dao.orm.Criterion;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactory;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactoryUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactory;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactory;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.portlet.PortletURLFactory;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.servlet.BrowserSniffer;
import com.liferay.portal.kernel.servlet.BrowserSnifferUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.SAXReader;
import com.liferay.portal.kernel.xml.SAXReaderUtil;
import com.liferay.portal.kernel.util.MimeTypes;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.StringUtil;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.portlet.PortletPreferences;

/**
 * Stand-in for the portal's utilities behind JSONFactoryUtil (handing on to org.json),
 * DynamicQueryFactoryUtil and RestrictionsFactoryUtil (criteria that the in-memory services
 * evaluate), MimeTypesUtil (the JDK's table of file name extensions), PortletURLFactoryUtil, BeanPropertiesUtil (the getters of
 * the models), BrowserSnifferUtil (no
 * browser is sniffed), FileUtil (temporary files of this machine), SAXReaderUtil (the JDK's DOM and
 * XPath) and the portal's PortletPreferences.
 */
public class UtilStandIns {

	/**
	 * The models of the type that meet every criterion of the query.
	 */
	public static <T> List<T> list(Class<T> type, DynamicQuery dynamicQuery) {
		List<Predicate<Object>> criteria = _criteria.getOrDefault(dynamicQuery, Collections.emptyList());
		return Store.list(type, model -> criteria.stream().allMatch(criterion -> criterion.test(model)));
	}

	public static PortletPreferences preferences(Map<String, Object> values, Runnable store) {
		return StandIn.of(PortletPreferences.class, (name, args) -> {
			switch (name) {
				case "getValue": { List<Object> value = _values(values, args[0]); return value.isEmpty() ? args[1] : String.valueOf(value.get(0)); }
				case "getValues": { List<Object> value = _values(values, args[0]); return value.isEmpty() ? args[1] : value.stream().map(String::valueOf).toArray(String[]::new); }
				case "setValue": values.put((String)args[0], new ArrayList<>(Arrays.asList(args[1]))); return null;
				case "setValues": values.put((String)args[0], new ArrayList<>(Arrays.asList((Object[])args[1]))); return null;
				case "getNames": return Collections.enumeration(values.keySet());
				case "getMap": {
					Map<String, String[]> map = new java.util.LinkedHashMap<>();
					values.keySet().forEach(key -> map.put(key, _values(values, key).stream().map(String::valueOf).toArray(String[]::new)));
					return map;
				}
				// No preference is ever read-only here, and setValue and setValues never throw
				// ReadOnlyException, unlike the Portlet API, where a read-only preference refuses
				// changes.
				case "isReadOnly": return false;
				// Reset only drops the stored value, so getValue then returns the caller's
				// default; the Portlet API instead restores the preference's default from the
				// portlet's deployment settings.
				case "reset": values.remove(args[0]); return null;
				case "store": store.run(); return null;
				default: return StandIn.UNSUPPORTED;
			}
		});
	}

	public static void register() {
		new JSONFactoryUtil().setJSONFactory(StandIn.of(JSONFactory.class, (name, args) -> {
			switch (name) {
				case "createJSONObject": return _json(JSONObject.class, (args.length == 0) ? new org.json.JSONObject() : new org.json.JSONObject((String)args[0]));
				case "createJSONArray": return _json(JSONArray.class, (args.length == 0) ? new org.json.JSONArray() : new org.json.JSONArray((String)args[0]));
				default: return StandIn.UNSUPPORTED;
			}
		}));
		new DynamicQueryFactoryUtil().setDynamicQueryFactory(StandIn.of(DynamicQueryFactory.class, (name, args) -> {
			if (!name.equals("forClass")) {
				return StandIn.UNSUPPORTED;
			}
			List<Predicate<Object>> criteria = new ArrayList<>();
			DynamicQuery[] dynamicQuery = new DynamicQuery[1];
			dynamicQuery[0] = StandIn.of(DynamicQuery.class, (queryName, queryArgs) -> {
				if (!queryName.equals("add")) {
					return StandIn.UNSUPPORTED;
				}
				criteria.add(_criteria.get(queryArgs[0]).get(0));
				return dynamicQuery[0];
			});
			_criteria.put(dynamicQuery[0], criteria);
			return dynamicQuery[0];
		}));
		new RestrictionsFactoryUtil().setRestrictionsFactory(StandIn.of(RestrictionsFactory.class, (name, args) -> {
			Predicate<Object> predicate;
			if (name.equals("eq")) {
				predicate = model -> Store.matches(model, args[0], args[1]);
			}
			else if (name.equals("like")) {
				Pattern pattern = Pattern.compile(Pattern.quote(String.valueOf(args[1])).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
				predicate = model -> pattern.matcher(String.valueOf(Model.convert(Model.get(model, (String)args[0]), String.class))).matches();
			}
			else {
				return StandIn.UNSUPPORTED;
			}
			Criterion criterion = StandIn.of(Criterion.class, (criterionName, criterionArgs) -> StandIn.UNSUPPORTED);
			_criteria.put(criterion, Collections.singletonList(predicate));
			return criterion;
		}));
		new MimeTypesUtil().setMimeTypes(StandIn.of(MimeTypes.class, (name, args) -> {
			if ((!name.equals("getContentType") && !name.equals("getExtensionContentType")) || !(args[args.length - 1] instanceof String)) {
				return StandIn.UNSUPPORTED;
			}
			String fileName = (name.equals("getContentType") ? "" : "file.") + ((String)args[args.length - 1]).toLowerCase();
			// The type comes from the file name alone, through the JDK's name table, with CSV, ZIP
			// and octet-stream as fallbacks; given a stream and a name, this stub uses only the
			// name, while the portal's MimeTypes also inspects the stream's content.
			String contentType = URLConnection.guessContentTypeFromName(fileName);
			return (contentType == null) ? fileName.endsWith(".csv") ? "text/csv" : fileName.endsWith(".zip") ? "application/zip" : "application/octet-stream" : contentType;
		}));
		new PortletURLFactoryUtil().setPortletURLFactory(StandIn.of(PortletURLFactory.class, (name, args) -> {
			if (!name.equals("create") || !(args[0] instanceof javax.servlet.http.HttpServletRequest)) {
				return StandIn.UNSUPPORTED;
			}
			Map<String, String> parameters = new java.util.LinkedHashMap<>();
			return StandIn.of(com.liferay.portal.kernel.portlet.LiferayPortletURL.class, (urlName, urlArgs) -> {
				switch (urlName) {
					case "setParameter": parameters.put((String)urlArgs[0], String.valueOf(urlArgs[1])); return null;
					case "toString": {
						StringBuilder url = new StringBuilder("/?p_p_id=" + args[1] + "&p_l_id=" + args[2] + "&p_p_lifecycle=" + (javax.portlet.PortletRequest.ACTION_PHASE.equals(args[3]) ? 1 : 0));
						parameters.forEach((key, value) -> url.append("&_").append(args[1]).append('_').append(key).append('=').append(value));
						return url.toString();
					}
					default: return StandIn.UNSUPPORTED;
				}
			});
		}));
		new BeanPropertiesUtil().setBeanProperties(StandIn.of(BeanProperties.class, (name, args) -> {
			if (!name.startsWith("getObject")) {
				return StandIn.UNSUPPORTED;
			}
			java.lang.reflect.Method getter = args[0].getClass().getMethod("get" + StringUtil.upperCaseFirstLetter((String)args[1]));
			return name.startsWith("getObjectType") ? getter.getReturnType() : getter.invoke(args[0]);
		}));
		new SAXReaderUtil().setSAXReader(StandIn.of(SAXReader.class, (name, args) -> {
			if (!name.equals("read") || !(args[0] instanceof String)) {
				return StandIn.UNSUPPORTED;
			}
			try {
				org.w3c.dom.Document document = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader((String)args[0])));
				return _xml(com.liferay.portal.kernel.xml.Document.class, document);
			}
			catch (Exception e) {
				throw new DocumentException(e.getMessage(), e);
			}
		}));
		// Every is-check answers false whatever the request, unlike the portal's BrowserSniffer,
		// which reads the request's user agent.
		new BrowserSnifferUtil().setBrowserSniffer(StandIn.of(BrowserSniffer.class, (name, args) -> name.startsWith("is") ? Boolean.FALSE : StandIn.UNSUPPORTED));
		new FileUtil().setFile(StandIn.of(com.liferay.portal.kernel.util.File.class, (name, args) -> {
			switch (name) {
				case "createTempFile": {
					java.io.File file = java.io.File.createTempFile("standin", ((args.length == 1) && (args[0] instanceof String)) ? "." + args[0] : ".tmp");
					if ((args.length == 1) && (args[0] instanceof byte[])) {
						java.nio.file.Files.write(file.toPath(), (byte[])args[0]);
					}
					return file;
				}
				case "getBytes": return (args[0] instanceof java.io.File) ? java.nio.file.Files.readAllBytes(((java.io.File)args[0]).toPath()) : ((java.io.InputStream)args[0]).readAllBytes();
				case "getExtension": { String fileName = (String)args[0]; return (fileName.lastIndexOf('.') < 0) ? "" : fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(); }
				case "write": java.nio.file.Files.write(((java.io.File)args[0]).toPath(), (byte[])args[1]); return null;
				default: return StandIn.UNSUPPORTED;
			}
		}));
	}

	/**
	 * A node of the portal's XML API over a node of the JDK's DOM, with XPath from the JDK.
	 */
	private static Object _xml(Class<?> type, org.w3c.dom.Node node) {
		return StandIn.of(type, (name, args) -> {
			switch (name) {
				case "selectNodes": {
					org.w3c.dom.NodeList nodes = (org.w3c.dom.NodeList)_xPath.evaluate((String)args[0], node, javax.xml.xpath.XPathConstants.NODESET);
					List<Object> results = new ArrayList<>();
					for (int i = 0; i < nodes.getLength(); i++) {
						results.add(_xml(com.liferay.portal.kernel.xml.Element.class, nodes.item(i)));
					}
					return results;
				}
				case "selectSingleNode": {
					org.w3c.dom.Node result = (org.w3c.dom.Node)_xPath.evaluate((String)args[0], node, javax.xml.xpath.XPathConstants.NODE);
					return (result == null) ? null : _xml(com.liferay.portal.kernel.xml.Element.class, result);
				}
				case "getText": return node.getTextContent();
				case "getTextTrim": return node.getTextContent().trim();
				case "getName": return node.getNodeName();
				default: return StandIn.UNSUPPORTED;
			}
		});
	}

	private static <T> T _json(Class<T> type, Object json) {
		Object[] self = new Object[1];
		self[0] = StandIn.of(type, (name, args) -> {
			switch (name) {
				case "put":
					Object value = (args.length == 1) ? args[0] : args[1];
					value = _json.getOrDefault(value, value);
					if (json instanceof org.json.JSONArray) {
						((org.json.JSONArray)json).put(value);
					}
					else {
						((org.json.JSONObject)json).put((String)args[0], value);
					}
					return self[0];
				case "toString": case "toJSONString": return json.toString();
				case "length": return (json instanceof org.json.JSONArray) ? ((org.json.JSONArray)json).length() : ((org.json.JSONObject)json).length();
				default: return StandIn.UNSUPPORTED;
			}
		});
		_json.put(self[0], json);
		return type.cast(self[0]);
	}

	private static List<Object> _values(Map<String, Object> values, Object name) {
		Object value = values.get(name);
		return (value instanceof List) ? (List<Object>)value : (value == null) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value));
	}

	private static final javax.xml.xpath.XPath _xPath = javax.xml.xpath.XPathFactory.newInstance().newXPath();
	private static final Map<Object, List<Predicate<Object>>> _criteria = Collections.synchronizedMap(new WeakHashMap<>());
	private static final Map<Object, Object> _json = Collections.synchronizedMap(new WeakHashMap<>());

}
