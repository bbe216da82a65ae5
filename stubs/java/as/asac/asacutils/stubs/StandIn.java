// Portal stand-in (stubs/): stands in for the portal's interfaces with no base class.
package as.asac.asacutils.stubs;

import java.lang.reflect.Proxy;

/**
 * Builds the stand-in object of a portal interface that has no base class to extend (Portal, Language,
 * PermissionChecker, the portlet requests, ...): a handler answers the members that are called, by
 * name, and any other member fails loudly.
 */
public class StandIn {

	public interface Handler {

		public Object handle(String name, Object[] args) throws Throwable;

	}

	public static <T> T of(Class<T> type, Handler handler) {
		return of(type, new Class<?>[0], handler);
	}

	public static <T> T of(Class<T> type, Class<?>[] more, Handler handler) {
		Class<?>[] types = new Class<?>[more.length + 1];
		types[0] = type;
		System.arraycopy(more, 0, types, 1, more.length);
		return type.cast(Proxy.newProxyInstance(StandIn.class.getClassLoader(), types, (proxy, method, args) -> {
			String name = method.getName();
			Object[] arguments = (args == null) ? new Object[0] : args;
			if (name.equals("equals")) {
				return proxy == arguments[0];
			}
			if (name.equals("hashCode")) {
				return System.identityHashCode(proxy);
			}
			Object result = handler.handle(name, arguments);
			if (name.equals("toString") && (result == UNSUPPORTED)) {
				return type.getSimpleName() + "@" + System.identityHashCode(proxy);
			}
			if (result == UNSUPPORTED) {
				throw new UnsupportedOperationException(type.getSimpleName() + "." + name + " is not stood in");
			}
			if ((result == null) && method.getReturnType().isPrimitive() && (method.getReturnType() != void.class)) {
				return Model.convert(null, method.getReturnType());
			}
			return result;
		}));
	}

	/**
	 * Returned by a handler for a member it does not stand in for.
	 */
	public static final Object UNSUPPORTED = new Object();

}
