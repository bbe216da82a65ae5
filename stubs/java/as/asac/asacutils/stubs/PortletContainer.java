// Portal stand-in (stubs/): stands in for the portal's portlet container.
package as.asac.asacutils.stubs;

import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.portlet.LiferayPortletConfig;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.portlet.LiferayPortletResponse;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.InputStream;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.ActionURL;
import javax.portlet.MutableActionParameters;
import javax.portlet.MutableRenderParameters;
import javax.portlet.PortletContext;
import javax.portlet.PortletMode;
import javax.portlet.PortletRequest;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.PortletSession;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.ResourceURL;
import javax.portlet.WindowState;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the portal's portlet container: it creates a component (the real portlet or panel app)
 * from the descriptor that bnd writes from its @Component annotation, with that descriptor's
 * properties as its settings, and runs the portlet's phases on the portlet requests, responses and
 * URLs that the portal would hand it. Parameters reach the portlet only when namespaced; as in the
 * portal, the servlet request of a portlet request answers the portlet's own parameters.
 */
public class PortletContainer {

	/**
	 * Runs a single portlet, the one named in its descriptor. Each phase builds a Call whose
	 * request, response and URL proxies read and write the parameter maps kept on that Call. Any
	 * method name not handled falls to StandIn.UNSUPPORTED, where the portal implements the whole
	 * portlet API.
	 */
	public static Map<String, String> properties(String component) throws Exception {
		Map<String, String> properties = new LinkedHashMap<>();
		try (InputStream inputStream = PortletContainer.class.getClassLoader().getResourceAsStream("OSGI-INF/" + component + ".xml")) {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
			NodeList nodes = document.getElementsByTagName("property");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element)nodes.item(i);
				properties.put(element.getAttribute("name"), element.getAttribute("value"));
			}
			Element implementation = (Element)document.getElementsByTagName("implementation").item(0);
			properties.put("component.class", implementation.getAttribute("class"));
		}
		return properties;
	}

	public static Object create(Map<String, String> properties) throws Exception {
		return Class.forName(properties.get("component.class")).getDeclaredConstructor().newInstance();
	}

	public PortletContainer(ServletContext servletContext) throws Exception {
		_servletContext = servletContext;
		_properties = properties("as.asac.asacutils.portlet.AsacUtilsPortlet");
		_portletName = _properties.get("javax.portlet.name");
		_namespace = "_" + _portletName + "_";
		Map<String, Object> fields = new HashMap<>();
		fields.put("portletId", _portletName);
		fields.put("portletName", _portletName);
		fields.put("displayName", _properties.get("javax.portlet.display-name"));
		_portletModel = Model.create(Portlet.class, fields);
		_portletContext = StandIn.of(PortletContext.class, this::_portletContext);
		_portletConfig = StandIn.of(LiferayPortletConfig.class, this::_portletConfig);
		_portlet = (javax.portlet.Portlet)create(_properties);
		_portlet.init(_portletConfig);
	}

	public String getHeaderCss() {
		return _properties.get("com.liferay.portlet.header-portlet-css");
	}

	public String getNamespace() {
		return _namespace;
	}

	public Portlet getPortletModel() {
		return _portletModel;
	}

	public Map<String, String[]> parameters(HttpServletRequest request) {
		Map<String, String[]> parameters = new LinkedHashMap<>();
		request.getParameterMap().forEach((name, values) -> {
			if (name.startsWith(_namespace)) {
				parameters.put(name.substring(_namespace.length()), values);
			}
		});
		return parameters;
	}

	/**
	 * Runs the action phase and answers the render parameters that the action set, or null where it
	 * sent a redirect.
	 */
	public Map<String, String[]> processAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Call call = new Call(request, response, parameters(request), PortletRequest.ACTION_PHASE);
		_portlet.processAction(call.request(ActionRequest.class), call.response(ActionResponse.class));
		if (call._redirect != null) {
			response.sendRedirect(call._redirect);
			return null;
		}
		return call._renderParameters;
	}

	public void render(HttpServletRequest request, HttpServletResponse response, Map<String, String[]> renderParameters) throws Exception {
		Call call = new Call(request, response, renderParameters, PortletRequest.RENDER_PHASE);
		_portlet.render(call.request(RenderRequest.class), call.response(RenderResponse.class));
	}

	public void serveResource(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Call call = new Call(request, response, parameters(request), PortletRequest.RESOURCE_PHASE);
		((javax.portlet.ResourceServingPortlet)_portlet).serveResource(call.request(ResourceRequest.class), call.response(ResourceResponse.class));
	}

	/**
	 * A portal URL of this portlet: the portal's parameters (page, signed-in user, scope site) and the
	 * portlet's own, namespaced.
	 */
	public String url(HttpServletRequest request, String lifecycle, String resourceId, Map<String, String[]> parameters) {
		StringBuilder url = new StringBuilder("/?p_p_id=").append(_portletName).append("&p_p_lifecycle=").append(lifecycle);
		for (String name : new String[] {"userId", "groupId"}) {
			if (request.getParameter(name) != null) {
				url.append('&').append(name).append('=').append(_encode(request.getParameter(name)));
			}
		}
		if (resourceId != null) {
			url.append("&p_p_resource_id=").append(_encode(resourceId));
		}
		parameters.forEach((name, values) -> {
			for (String value : values) {
				url.append('&').append(_encode(_namespace + name)).append('=').append(_encode(value));
			}
		});
		return url.toString();
	}

	private static <T> java.util.Enumeration<T> _enumeration(java.util.Collection<T> values) {
		return Collections.enumeration(values);
	}

	private static String _encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The portlet 3.0 parameters (render, action or resource, mutable) over a map of parameters.
	 */
	private static MutableRenderParameters _parameters(Map<String, String[]> parameters) {
		return StandIn.of(MutableRenderParameters.class, new Class<?>[] {MutableActionParameters.class}, (name, args) -> _parameters(parameters, name, args));
	}

	private static Object _parameters(Map<String, String[]> parameters, String name, Object[] args) {
		switch (name) {
			case "getValue": { String[] values = parameters.get(args[0]); return ((values == null) || (values.length == 0)) ? null : values[0]; }
			case "getValues": return parameters.get(args[0]);
			case "getNames": return parameters.keySet();
			case "isEmpty": return parameters.isEmpty();
			case "size": return parameters.size();
			// No parameter is ever public, so no render parameters are shared between portlets.
			case "isPublic": return false;
			case "setValue": return parameters.put((String)args[0], new String[] {(String)args[1]});
			case "setValues": return parameters.put((String)args[0], (String[])args[1]);
			case "removeParameter": return parameters.remove(args[0]) != null;
			case "clear": parameters.clear(); return null;
			case "clone": return _parameters(new LinkedHashMap<>(parameters));
			default: return StandIn.UNSUPPORTED;
		}
	}

	private Object _portletConfig(String name, Object[] args) {
		switch (name) {
			case "getPortletName": case "getPortletId": return _portletName;
			case "getPortlet": return _portletModel;
			case "getPortletContext": return _portletContext;
			case "getInitParameter": return _properties.get("javax.portlet.init-param." + args[0]);
			case "getInitParameterNames": {
				java.util.List<String> names = new java.util.ArrayList<>();
				_properties.keySet().stream().filter(key -> key.startsWith("javax.portlet.init-param.")).forEach(key -> names.add(key.substring(25)));
				return _enumeration(names);
			}
			case "getResourceBundle": return PortalStandIn.resourceBundle((Locale)args[0]);
			// The config declares no portlet modes, window states, supported locales, events or
			// public render parameters.
			case "getPublicRenderParameterNames": case "getPublishingEventQNames": case "getProcessingEventQNames": case "getSupportedLocales":
			case "getPortletModes": case "getWindowStates": return Collections.emptyEnumeration();
			case "getContainerRuntimeOptions": case "getPublicRenderParameterDefinitions": return Collections.emptyMap();
			case "getDefaultNamespace": return "";
			case "isCopyRequestParameters": return false;
			case "isWARFile": return true;
			default: return StandIn.UNSUPPORTED;
		}
	}

	private Object _portletContext(String name, Object[] args) throws Exception {
		switch (name) {
			case "getRequestDispatcher": return StandIn.of(PortletRequestDispatcher.class, (dispatcherName, dispatcherArgs) -> {
				LiferayPortletRequest portletRequest = (LiferayPortletRequest)dispatcherArgs[0];
				LiferayPortletResponse portletResponse = (LiferayPortletResponse)dispatcherArgs[1];
				HttpServletRequest request = portletRequest.getHttpServletRequest();
				request.setAttribute("javax.portlet.config", _portletConfig);
				request.setAttribute("javax.portlet.request", portletRequest);
				request.setAttribute("javax.portlet.response", portletResponse);
				_servletContext.getRequestDispatcher((String)args[0]).include(request, portletResponse.getHttpServletResponse());
				return null;
			});
			case "getResourcePaths": return _servletContext.getResourcePaths((String)args[0]);
			case "getResourceAsStream": return _servletContext.getResourceAsStream((String)args[0]);
			case "getResource": return _servletContext.getResource((String)args[0]);
			case "getRealPath": return _servletContext.getRealPath((String)args[0]);
			case "getMimeType": return _servletContext.getMimeType((String)args[0]);
			case "getAttribute": return _servletContext.getAttribute((String)args[0]);
			case "setAttribute": _servletContext.setAttribute((String)args[0], args[1]); return null;
			case "removeAttribute": _servletContext.removeAttribute((String)args[0]); return null;
			case "getInitParameter": return null;
			case "getInitParameterNames": case "getAttributeNames": return Collections.emptyEnumeration();
			case "getPortletContextName": return "asacutils";
			case "getContextPath": return "";
			case "getServerInfo": return _servletContext.getServerInfo();
			case "getMajorVersion": return 3;
			case "getMinorVersion": return 0;
			case "getClassLoader": return getClass().getClassLoader();
			// Messages logged through the portlet context are dropped, where the portlet API
			// writes them to the container's log.
			case "log": return null;
			default: return StandIn.UNSUPPORTED;
		}
	}

	private final Map<String, String> _properties;
	private final String _namespace;
	private final javax.portlet.Portlet _portlet;
	private final LiferayPortletConfig _portletConfig;
	private final PortletContext _portletContext;
	private final Portlet _portletModel;
	private final String _portletName;
	private final ServletContext _servletContext;

	/**
	 * One phase of the portlet on one HTTP request: the request, response and URLs it hands out.
	 */
	private class Call {

		public Call(HttpServletRequest request, HttpServletResponse response, Map<String, String[]> parameters, String phase) {
			_request = request;
			_response = response;
			_parameters = parameters;
			_phase = phase;
			request.setAttribute(PortletRequest.LIFECYCLE_PHASE, phase);
			request.setAttribute(WebKeys.PORTLET_ID, _portletName);
			_portletHttpRequest = new HttpServletRequestWrapper(request) {

				@Override
				public String getParameter(String name) {
					return (String)_parameters(_parameters, "getValue", new Object[] {name});
				}

				@Override
				public Map<String, String[]> getParameterMap() {
					return Collections.unmodifiableMap(_parameters);
				}

				@Override
				public java.util.Enumeration<String> getParameterNames() {
					return _enumeration(_parameters.keySet());
				}

				@Override
				public String[] getParameterValues(String name) {
					return _parameters.get(name);
				}

			};
		}

		public <T> T request(Class<T> type) {
			return StandIn.of(type, new Class<?>[] {LiferayPortletRequest.class}, this::_request);
		}

		public <T> T response(Class<T> type) {
			return StandIn.of(type, new Class<?>[] {LiferayPortletResponse.class}, this::_response);
		}

		private Object _request(String name, Object[] args) throws Exception {
			ThemeDisplay themeDisplay = (ThemeDisplay)_request.getAttribute(WebKeys.THEME_DISPLAY);
			switch (name) {
				case "getParameter": return _parameters(_parameters, "getValue", args);
				case "getParameterValues": return _parameters.get(args[0]);
				case "getParameterMap": return Collections.unmodifiableMap(_parameters);
				case "getParameterNames": return _enumeration(_parameters.keySet());
				case "getRenderParameters": case "getActionParameters": case "getResourceParameters": return _parameters(_parameters);
				case "getAttribute": return _request.getAttribute((String)args[0]);
				case "setAttribute": _request.setAttribute((String)args[0], args[1]); return null;
				case "removeAttribute": _request.removeAttribute((String)args[0]); return null;
				case "getAttributeNames": return _request.getAttributeNames();
				case "getLocale": return themeDisplay.getLocale();
				case "getLocales": return _enumeration(Collections.singletonList(themeDisplay.getLocale()));
				case "getPortletSession": return _session(_request.getSession());
				// Preferences start from a new empty map on every call, where Liferay gives the
				// portlet's stored preferences.
				case "getPreferences": return UtilStandIns.preferences(new LinkedHashMap<>(), () -> {});
				// The window state is always NORMAL and the mode always VIEW; the matching setters
				// on responses and URLs are ignored.
				case "getWindowState": return WindowState.NORMAL;
				case "getPortletMode": return PortletMode.VIEW;
				case "getContextPath": return "";
				case "getResourceID": return _request.getParameter("p_p_resource_id");
				case "getHttpServletRequest": return _portletHttpRequest;
				case "getOriginalHttpServletRequest": return _request;
				case "getPortletName": case "getWindowID": return _portletName;
				case "getPortlet": return _portletModel;
				case "getLifecycle": case "getLifecyclePhase": return _phase;
				case "getMethod": return _request.getMethod();
				case "getScheme": return _request.getScheme();
				case "getServerName": return _request.getServerName();
				case "getServerPort": return _request.getServerPort();
				case "isSecure": return _request.isSecure();
				case "getRemoteUser": return String.valueOf(themeDisplay.getUserId());
				// No principal and no roles are reported for the signed-in user, although
				// getRemoteUser still gives the user's ID.
				case "getUserPrincipal": return null;
				case "isUserInRole": return false;
				case "getResponseContentType": return "text/html";
				case "getCookies": return _request.getCookies();
				case "getProperty": return _request.getHeader((String)args[0]);
				case "getContentType": return _request.getContentType();
				case "getCharacterEncoding": return _request.getCharacterEncoding();
				case "getPortletContext": return _portletContext;
				case "getPlid": return themeDisplay.getPlid();
				default: return StandIn.UNSUPPORTED;
			}
		}

		private Object _response(String name, Object[] args) throws Exception {
			switch (name) {
				case "getNamespace": return _namespace;
				case "createActionURL": return _url(ActionURL.class, "1");
				case "createRenderURL": return _url(PortletURL.class, "0");
				case "createResourceURL": return _url(ResourceURL.class, "2");
				case "setRenderParameter":
					_renderParameters.put((String)args[0], (args[1] instanceof String[]) ? (String[])args[1] : new String[] {(String)args[1]});
					return null;
				case "setRenderParameters": _renderParameters.clear(); _renderParameters.putAll((Map<String, String[]>)args[0]); return null;
				case "getRenderParameterMap": return _renderParameters;
				case "getRenderParameters": return _parameters(_renderParameters);
				case "removePublicRenderParameter": _renderParameters.remove(args[0]); return null;
				case "sendRedirect": _redirect = (String)args[0]; return null;
				case "setWindowState": case "setPortletMode": case "setTitle": case "setNextPossiblePortletModes": return null;
				case "setContentType": _response.setContentType((String)args[0]); return null;
				case "getContentType": return _response.getContentType();
				case "getWriter": return _response.getWriter();
				case "getPortletOutputStream": return _response.getOutputStream();
				case "setProperty": _response.setHeader((String)args[0], String.valueOf(args[1])); return null;
				// Only String values become headers. A Cookie passed to addProperty is dropped,
				// unlike the portlet API, which adds it to the response.
				case "addProperty": if (args[1] instanceof String) { _response.addHeader((String)args[0], (String)args[1]); } return null;
				case "setCharacterEncoding": _response.setCharacterEncoding((String)args[0]); return null;
				case "getCharacterEncoding": return _response.getCharacterEncoding();
				case "setContentLength": _response.setContentLength((Integer)args[0]); return null;
				case "setContentLengthLong": _response.setContentLengthLong((Long)args[0]); return null;
				case "setStatus": _response.setStatus((Integer)args[0]); return null;
				case "encodeURL": return args[0];
				case "flushBuffer": _response.flushBuffer(); return null;
				case "isCommitted": return _response.isCommitted();
				case "reset": _response.reset(); return null;
				case "resetBuffer": _response.resetBuffer(); return null;
				case "getBufferSize": return _response.getBufferSize();
				case "setBufferSize": _response.setBufferSize((Integer)args[0]); return null;
				case "getLocale": return ((ThemeDisplay)_request.getAttribute(WebKeys.THEME_DISPLAY)).getLocale();
				case "getHttpServletResponse": return _response;
				case "getPortletName": return _portletName;
				default: return StandIn.UNSUPPORTED;
			}
		}

		private PortletSession _session(HttpSession session) {
			return StandIn.of(PortletSession.class, (name, args) -> {
				switch (name) {
					case "getAttribute": return session.getAttribute((String)args[0]);
					case "setAttribute": session.setAttribute((String)args[0], args[1]); return null;
					case "removeAttribute": session.removeAttribute((String)args[0]); return null;
					case "getAttributeNames": return session.getAttributeNames();
					case "getAttributeMap": {
						Map<String, Object> attributes = new HashMap<>();
						Collections.list(session.getAttributeNames()).forEach(attributeName -> attributes.put(attributeName, session.getAttribute(attributeName)));
						return attributes;
					}
					case "getId": return session.getId();
					case "isNew": return session.isNew();
					case "getCreationTime": return session.getCreationTime();
					case "getLastAccessedTime": return session.getLastAccessedTime();
					case "getMaxInactiveInterval": return session.getMaxInactiveInterval();
					case "getPortletContext": return _portletContext;
					default: return StandIn.UNSUPPORTED;
				}
			});
		}

		private <T> T _url(Class<T> type, String lifecycle) {
			Map<String, String[]> parameters = new LinkedHashMap<>();
			String[] resourceId = new String[1];
			return StandIn.of(type, (name, args) -> {
				switch (name) {
					case "setParameter": parameters.put((String)args[0], (args[1] instanceof String[]) ? (String[])args[1] : new String[] {(String)args[1]}); return null;
					case "setParameters": parameters.clear(); parameters.putAll((Map<String, String[]>)args[0]); return null;
					case "getParameterMap": return parameters;
					case "getRenderParameters": case "getActionParameters": case "getResourceParameters": return _parameters(parameters);
					case "setResourceID": resourceId[0] = (String)args[0]; return null;
					case "getResourceID": return resourceId[0];
					// URL settings other than parameters and resource ID are ignored. The URL
					// therefore carries only the portlet, the lifecycle, userId, groupId, the
					// resource ID and the namespaced parameters.
					case "setWindowState": case "setPortletMode": case "setSecure": case "setCacheability": case "addProperty": case "setProperty": case "removePublicRenderParameter": return null;
					case "toString": return url(_request, lifecycle, resourceId[0], parameters);
					case "write": ((Writer)args[0]).write(url(_request, lifecycle, resourceId[0], parameters)); return null;
					default: return StandIn.UNSUPPORTED;
				}
			});
		}

		private String _redirect;
		private final Map<String, String[]> _parameters;
		private final String _phase;
		private final Map<String, String[]> _renderParameters = new LinkedHashMap<>();
		private final HttpServletRequest _portletHttpRequest;
		private final HttpServletRequest _request;
		private final HttpServletResponse _response;

	}

}
