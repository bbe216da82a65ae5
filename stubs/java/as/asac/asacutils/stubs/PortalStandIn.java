// Portal stand-in (stubs/): stands in for the portal at start-up.
package as.asac.asacutils.stubs;

import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.expando.kernel.util.ExpandoBridgeFactory;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.language.Language;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.portlet.LiferayPortletResponse;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.security.permission.ResourceActions;
import com.liferay.portal.kernel.security.permission.ResourceActionsUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.uuid.PortalUUID;
import com.liferay.portal.kernel.uuid.PortalUUIDUtil;
import com.liferay.portal.kernel.util.FriendlyURLNormalizer;
import com.liferay.portal.kernel.util.FriendlyURLNormalizerUtil;
import com.liferay.portal.kernel.util.Http;
import com.liferay.portal.kernel.util.HttpUtil;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.InfrastructureUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.util.DateFormatFactoryImpl;
import com.liferay.portal.util.HtmlImpl;
import com.liferay.registry.BasicRegistryImpl;
import com.liferay.registry.RegistryUtil;
import com.liferay.registry.collections.ServiceTrackerMap;
import com.liferay.registry.collections.ServiceTrackerMapFactory;
import com.liferay.registry.collections.ServiceTrackerMapFactoryUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.portlet.PortletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.felix.framework.Felix;
import org.mariadb.jdbc.MariaDbDataSource;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Stand-in for the portal itself at start-up: it lays the registries that Liferay's classes look their
 * services up in (an embedded OSGi framework for the module services, the bean locator for the kernel
 * services, com.liferay.registry), the portal's utilities (PortalUtil, LanguageUtil, PropsUtil, HttpUtil,
 * FriendlyURLNormalizerUtil; HtmlUtil and DateFormatFactoryUtil on the portal's own implementations)
 * and the portal's database (a MariaDB DataSource from settings), then loads the seed into the Store.
 */
public class PortalStandIn {

	/**
	 * Start-up runs once per JVM, and later calls only reload the seed into the Store. After that
	 * the facades answer from the fixed values set below, not from portal configuration.
	 */
	public static final String JDBC_URL = System.getProperty("standin.jdbc.url", "jdbc:mariadb://localhost:3306/lportal");

	public static final String JDBC_USER = System.getProperty("standin.jdbc.user", "liferay");

	public static final String JDBC_PASSWORD = System.getProperty("standin.jdbc.password", "liferay");

	/**
	 * Found by the OSGi FrameworkUtil through java.util.ServiceLoader: every class belongs to the
	 * embedded framework's system bundle, so the module facades find their services there.
	 */
	public static class FrameworkHelper implements FrameworkUtilHelper {

		@Override
		public java.util.Optional<Bundle> getBundle(Class<?> classFromBundle) {
			return java.util.Optional.ofNullable(_felix);
		}

	}

	public static synchronized void start(File seed) throws Exception {
		if (_felix != null) {
			Store.load(new String(Files.readAllBytes(seed.toPath()), "UTF-8"));
			return;
		}

		_allowFieldModifiers();

		// The portal's system properties, loaded with its log, leave the JDK's root logger with no handler: the log goes to the console

		System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s [%3$s] %5$s%6$s%n");
		LogFactoryUtil.getLog(PortalStandIn.class);
		java.util.logging.Logger.getLogger("").addHandler(new java.util.logging.ConsoleHandler());

		LocaleUtil.setDefault("es", "ES", "");

		Properties properties = new Properties();
		properties.setProperty("locales", "es_ES,en_US");
		properties.setProperty("company.default.locale", "es_ES");
		properties.setProperty("xml.security.enabled", "true");
		// Only the three properties set above have values. Every other key gets null or an empty
		// array, and getProperties gives an empty set, where Liferay reads portal.properties and
		// its overrides.
		PropsUtil.setProps(StandIn.of(Props.class, (name, args) -> {
			if (name.equals("get")) {
				return properties.getProperty((String)args[0]);
			}
			if (name.equals("getArray")) {
				String value = properties.getProperty((String)args[0]);
				return (value == null) ? new String[0] : value.split(",");
			}
			return name.equals("getProperties") ? new Properties() : StandIn.UNSUPPORTED;
		}));

		Map<String, String> configuration = new HashMap<>();
		configuration.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		configuration.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		configuration.put("felix.service.urlhandlers", "false");
		Felix felix = new Felix(configuration);
		felix.start();
		_felix = felix;

		RegistryUtil.setRegistry(new BasicRegistryImpl());
		// Every tracker map stays empty whatever is registered: containsKey is false and
		// getService is null. Liferay's maps, by contrast, follow the services in the registry.
		ServiceTrackerMapFactoryUtil.setServiceTrackerMapFactory(StandIn.of(ServiceTrackerMapFactory.class, (name, args) -> StandIn.of(ServiceTrackerMap.class, (mapName, mapArgs) -> {
			switch (mapName) {
				case "containsKey": return false;
				case "keySet": return Collections.emptySet();
				case "values": return Collections.emptyList();
				case "getService": case "close": return null;
				default: return StandIn.UNSUPPORTED;
			}
		})));

		PortalBeanLocatorUtil.setBeanLocator(StandIn.of(BeanLocator.class, (name, args) -> {
			if (name.equals("locate") && (args[0] instanceof String)) {
				Object service = _beans.get(args[0]);
				if (service == null) {
					throw new IllegalStateException("No stand-in for " + args[0]);
				}
				return service;
			}
			return name.equals("getClassLoader") ? PortalStandIn.class.getClassLoader() : StandIn.UNSUPPORTED;
		}));

		new PortalUtil().setPortal(StandIn.of(Portal.class, PortalStandIn::_portal));
		new LanguageUtil().setLanguage(StandIn.of(Language.class, PortalStandIn::_language));
		new HtmlUtil().setHtml(new HtmlImpl());

		MariaDbDataSource dataSource = new MariaDbDataSource(JDBC_URL);
		dataSource.setUser(JDBC_USER);
		dataSource.setPassword(JDBC_PASSWORD);
		new InfrastructureUtil().setDataSource(dataSource);

		PortalServices.register();
		ContentServices.register();
		LayoutServices.register();
		DocumentServices.register();
		CalendarServices.register();
		MailStandIn.register();
		UtilStandIns.register();
		register(com.liferay.portal.kernel.search.IndexerRegistry.class, SearchStandIn.indexerRegistry());
		Store.register("SearchIndex", new SearchStandIn());
		new ResourceActionsUtil().setResourceActions(StandIn.of(ResourceActions.class, (name, args) -> name.startsWith("getModelResource") ? new java.util.ArrayList<>(java.util.Arrays.asList("VIEW")) : StandIn.UNSUPPORTED));
		// Expando bridges hold no custom fields: getAttributes always gives an empty map, where
		// Liferay gives the entity's stored custom field values.
		register(ExpandoBridgeFactory.class, StandIn.of(ExpandoBridgeFactory.class, (name, args) -> name.equals("getExpandoBridge") ? StandIn.of(ExpandoBridge.class, (bridgeName, bridgeArgs) -> bridgeName.equals("getAttributes") ? new HashMap<>() : StandIn.UNSUPPORTED) : StandIn.UNSUPPORTED));
		new PortalUUIDUtil().setPortalUUID(StandIn.of(PortalUUID.class, (name, args) -> name.equals("generate") ? java.util.UUID.randomUUID().toString() : StandIn.UNSUPPORTED));
		new DateFormatFactoryUtil().setDateFormatFactory(new DateFormatFactoryImpl());
		new FriendlyURLNormalizerUtil().setFriendlyURLNormalizer(StandIn.of(FriendlyURLNormalizer.class, (name, args) -> {
			if (!name.equals("normalize")) {
				return StandIn.UNSUPPORTED;
			}

			// Lower case, accents off, every run of other characters one dash (the portal's rule without ICU)

			String friendlyURL = java.text.Normalizer.normalize(String.valueOf(args[0]), java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
			return friendlyURL.replaceAll("[^a-z0-9_/.]+", "-").replaceAll("-{2,}", "-").replaceAll("^-|-$", "");
		}));
		new HttpUtil().setHttp(StandIn.of(Http.class, (name, args) -> {
			switch (name) {
				case "decodeURL": return java.net.URLDecoder.decode((String)args[0], "UTF-8");
				case "encodeURL": return java.net.URLEncoder.encode((String)args[0], "UTF-8");
				default: return StandIn.UNSUPPORTED;
			}
		}));

		start(seed);
	}

	/**
	 * Registers a service where its facade looks for it: the bean locator for the kernel's services,
	 * the OSGi framework for the modules' services.
	 */
	public static <T> void register(Class<T> type, T service) {
		_beans.put(type.getName(), service);
		_felix.getBundleContext().registerService(type, service, null);
		RegistryUtil.getRegistry().registerService(type, service);
	}

	public static void registerPortlet(Portlet portlet) {
		register(com.liferay.portal.kernel.service.PortletLocalService.class, new PortalServices.PortletLocalServiceStandIn(portlet));
	}

	public static boolean isCompanyAdmin(User user, long companyId) {
		Role role = Store.first(Role.class, "companyId", companyId, "name", "Administrator");
		return (user.getCompanyId() == companyId) && (role != null) && Store.values(user, "roleIds").stream().anyMatch(roleId -> Model.convert(roleId, long.class).equals(role.getRoleId()));
	}

	/**
	 * Every permission question reduces to whether the user holds the company's Administrator
	 * role; only isCompanyAdmin can name another company. The action, resource and group asked
	 * about are ignored, unlike Liferay's resource permission checks.
	 */
	public static PermissionChecker permissionChecker(User user) {
		return StandIn.of(PermissionChecker.class, (name, args) -> {
			switch (name) {
				case "isCompanyAdmin": return isCompanyAdmin(user, (args.length == 0) ? user.getCompanyId() : (Long)args[0]);
				case "isOmniadmin": case "isGroupAdmin": case "isGroupOwner": case "hasPermission": return isCompanyAdmin(user, user.getCompanyId());
				case "getUserId": return user.getUserId();
				case "getUser": return user;
				case "getCompanyId": return user.getCompanyId();
				case "isSignedIn": return true;
				default: return StandIn.UNSUPPORTED;
			}
		});
	}

	public static ResourceBundle resourceBundle(Locale locale) {
		return ResourceBundle.getBundle("content.Language", locale, PortalStandIn.class.getClassLoader());
	}

	/**
	 * Liferay 7.3 runs on Java 8 and 11, where Field.modifiers can be reflected on; its petra
	 * ReflectionUtil (behind ProxyUtil and ServiceProxyFactory) fails to load where it cannot. On this
	 * JDK the field is taken off the JDK's reflection filter, as it was before Java 12.
	 */
	private static void _allowFieldModifiers() throws Exception {
		Class<?> reflectionClass = Class.forName("jdk.internal.reflect.Reflection");
		java.lang.invoke.VarHandle fieldFilterMap = java.lang.invoke.MethodHandles.privateLookupIn(reflectionClass, java.lang.invoke.MethodHandles.lookup()).findStaticVarHandle(reflectionClass, "fieldFilterMap", Map.class);
		Map<Class<?>, Object> filters = new HashMap<>((Map<Class<?>, Object>)fieldFilterMap.get());
		filters.remove(java.lang.reflect.Field.class);
		fieldFilterMap.set(filters);
	}

	private static Object _language(String name, Object[] args) {
		switch (name) {
			// format gives the bundle's text with its arguments left unsubstituted, unlike
			// LanguageUtil.format, which fills in the placeholders. A request argument always
			// means the site default locale, not the request's own locale.
			case "get": case "format": {
				Object where = args[0];
				Locale locale = (where instanceof Locale) ? (Locale)where : (where instanceof HttpServletRequest) ? LocaleUtil.getSiteDefault() : null;
				ResourceBundle resourceBundle = (where instanceof ResourceBundle) ? (ResourceBundle)where : resourceBundle(locale);
				String key = (String)args[1];
				try {
					return resourceBundle.getString(key);
				}
				catch (MissingResourceException e) {
					return ((args.length > 2) && (args[2] instanceof String) && name.equals("get")) ? args[2] : key;
				}
			}
			case "getLanguageId": return LocaleUtil.toLanguageId((args[0] instanceof Locale) ? (Locale)args[0] : LocaleUtil.getSiteDefault());
			// The locale list is fixed to Spanish and US English, and isAvailableLocale accepts
			// every locale.
			case "getAvailableLocales": return new java.util.LinkedHashSet<>(java.util.Arrays.asList(LocaleUtil.fromLanguageId("es_ES"), LocaleUtil.US));
			case "isAvailableLocale": return true;
			default: return StandIn.UNSUPPORTED;
		}
	}

	private static Object _portal(String name, Object[] args) throws Exception {
		switch (name) {
			case "getHttpServletRequest": return ((LiferayPortletRequest)args[0]).getHttpServletRequest();
			case "getHttpServletResponse": return ((LiferayPortletResponse)args[0]).getHttpServletResponse();
			// Gives back the request as passed, without unwrapping it to the container's original
			// request as Liferay does.
			case "getOriginalServletRequest": return args[0];
			case "copyRequestParameters": {
				Map<String, String[]> renderParameters = ((javax.portlet.ActionResponse)args[1]).getRenderParameterMap();
				((javax.portlet.ActionRequest)args[0]).getParameterMap().forEach(renderParameters::putIfAbsent);
				return null;
			}
			case "getUploadPortletRequest": return StandIn.of(com.liferay.portal.kernel.upload.UploadPortletRequest.class, (uploadName, uploadArgs) -> StandIn.UNSUPPORTED);
			case "getPortletId": return (args[0] instanceof LiferayPortletRequest) ? ((LiferayPortletRequest)args[0]).getPortletName() : ((HttpServletRequest)args[0]).getAttribute(WebKeys.PORTLET_ID);
			case "getLiferayPortletRequest": return args[0];
			case "getLiferayPortletResponse": return args[0];
			case "getClassNameId": return com.liferay.portal.kernel.service.ClassNameLocalServiceUtil.getClassNameId((args[0] instanceof Class) ? ((Class<?>)args[0]).getName() : (String)args[0]);
			case "getSiteDefaultLocale": case "getLocale": return LocaleUtil.getSiteDefault();
			// Every portlet gets this one portlet's title, whatever portlet is passed.
			case "getPortletTitle": return LanguageUtil.get(LocaleUtil.getSiteDefault(), "javax.portlet.title.AsacUtils");
			case "getCompany": return _themeDisplay(args[0]).getCompany();
			case "getCompanyId": return _themeDisplay(args[0]).getCompanyId();
			case "getUser": return _themeDisplay(args[0]).getUser();
			case "getUserId": return _themeDisplay(args[0]).getUserId();
			case "getScopeGroupId": return _themeDisplay(args[0]).getScopeGroupId();
			// Every page and canonical URL is the bare portal root, with no site or page path.
			case "getLayoutFullURL": case "getLayoutURL": case "getCanonicalURL": case "getPortalURL": return "http://localhost:" + PortalStart.PORT;
			case "getPathContext": case "getPathProxy": case "getPathMain": return "";
			case "getMailId": {
				StringBuilder mailId = new StringBuilder((String)args[1]);
				for (Object id : (Object[])args[2]) {
					mailId.append('.').append(id);
				}
				return mailId.append('@').append(args[0]).toString();
			}
			case "getPathFriendlyURLPrivateGroup": return "/group";
			case "getPathFriendlyURLPrivateUser": return "/user";
			case "getPathFriendlyURLPublic": return "/web";
			case "getPathImage": return "/image";
			case "getExpandoBridgeAttributes": return new HashMap<>();
			case "getCurrentURL": return (args[0] instanceof LiferayPortletRequest) ? ((LiferayPortletRequest)args[0]).getHttpServletRequest().getRequestURI() : ((HttpServletRequest)args[0]).getRequestURI();
			default: return StandIn.UNSUPPORTED;
		}
	}

	private static ThemeDisplay _themeDisplay(Object request) {
		Object attribute = (request instanceof PortletRequest) ? ((PortletRequest)request).getAttribute(WebKeys.THEME_DISPLAY) : ((HttpServletRequest)request).getAttribute(WebKeys.THEME_DISPLAY);
		return (ThemeDisplay)attribute;
	}

	private static final Map<String, Object> _beans = new HashMap<>();
	private static Felix _felix;

}
