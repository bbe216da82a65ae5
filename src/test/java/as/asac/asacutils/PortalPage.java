package as.asac.asacutils;

import as.asac.asacutils.stubs.PortalStandIn;
import as.asac.asacutils.stubs.PortalStart;

import com.liferay.portal.kernel.util.HtmlUtil;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The portlet's page on the portal stand-in, used as a user uses it: a tab is rendered, the form of an
 * action is found on it and posted with namespaced parameters, and the page that comes back is read.
 */
public class PortalPage {

	public static final long ADMIN = 20130;

	public static final long USER = 20131;

	public static final long GUEST_SITE = 20121;

	public static final long ORGANIZATION_SITE = 20122;

	public static final long GLOBAL_SITE = 20103;

	public static final java.util.Locale LOCALE = new java.util.Locale("es", "ES");

	/**
	 * The messages that the project's classes logged since the last call.
	 */
	public static synchronized List<String> log() {
		List<String> messages = new ArrayList<>(_messages);
		_messages.clear();
		return messages;
	}

	/**
	 * Starts the stand-in once and loads the sample seed anew.
	 */
	public static synchronized void start() throws Exception {
		log();
		if (_port == 0) {
			try (ServerSocket serverSocket = new ServerSocket(0)) {
				_port = serverSocket.getLocalPort();
			}
			System.setProperty("standin.port", String.valueOf(_port));
			System.setProperty("standin.store", java.nio.file.Files.createTempDirectory("store").toString());
			PortalStart.start(new File("stubs/seed.json"), _port);
			_logger.addHandler(new Handler() {

				@Override
				public void publish(LogRecord logRecord) {
					synchronized (PortalPage.class) {
						_messages.add((logRecord.getThrown() == null) ? logRecord.getMessage() : logRecord.getMessage() + " " + logRecord.getThrown());
					}
				}

				@Override
				public void flush() {
				}

				@Override
				public void close() {
				}

			});
		}
		PortalStandIn.start(new File("stubs/seed.json"));
	}

	public static String get(String query) throws Exception {
		return _send(HttpRequest.newBuilder(URI.create("http://localhost:" + _port + "/?" + query)).build()).body();
	}

	/**
	 * The stand-in's content, read back as a user reads it.
	 */
	public static String data() throws Exception {
		return _send(HttpRequest.newBuilder(URI.create("http://localhost:" + _port + "/standin/data")).build()).body();
	}

	/**
	 * The body that a resource URL of the portlet answers, as the administrator on the guest site.
	 */
	public static String resource(String resourceId, String... namesAndValues) throws Exception {
		return new String(download(resourceId, namesAndValues), StandardCharsets.UTF_8);
	}

	public static byte[] download(String resourceId, String... namesAndValues) throws Exception {
		StringBuilder url = new StringBuilder("http://localhost:" + _port + "/?p_p_id=AsacUtils&p_p_lifecycle=2&p_p_resource_id=" + resourceId);
		for (int i = 0; i < namesAndValues.length; i += 2) {
			url.append('&').append(_encode("_AsacUtils_" + namesAndValues[i])).append('=').append(_encode(namesAndValues[i + 1]));
		}
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url.toString())).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
	}

	public static String tab(String tab) throws Exception {
		return get("p_p_id=AsacUtils&p_p_lifecycle=0&_AsacUtils_tabs=" + tab);
	}

	/**
	 * Posts the form of the action found on the tab, as the administrator (or the given user) on the
	 * given site, with the parameters given as names and values.
	 */
	public static String action(long groupId, String tab, String action, String... namesAndValues) throws Exception {
		return actionAs(ADMIN, groupId, tab, action, namesAndValues);
	}

	public static String actionAs(long userId, long groupId, String tab, String action, String... namesAndValues) throws Exception {
		String page = get("userId=" + userId + "&groupId=" + groupId + "&p_p_id=AsacUtils&p_p_lifecycle=0&_AsacUtils_tabs=" + tab);
		Matcher matcher = Pattern.compile("<form action=\"([^\"]*javax\\.portlet\\.action=" + action + "(&amp;[^\"]*)?)\"").matcher(page);
		if (!matcher.find()) {
			throw new AssertionError("No form for " + action + " on the tab " + tab);
		}
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			body.append((i == 0) ? "" : "&").append(_encode("_AsacUtils_" + namesAndValues[i])).append('=').append(_encode(namesAndValues[i + 1]));
		}
		return _post(matcher.group(1).replace("&amp;", "&"), body);
	}

	/**
	 * Posts the form of the given id found on the page with the hidden fields that it holds, as a browser does.
	 */
	public static String submit(String page, String formId) throws Exception {
		Matcher matcher = Pattern.compile("<form action=\"([^\"]*)\" method=\"post\" id=\"_AsacUtils_" + formId + "\">(.*?)</form>").matcher(page);
		if (!matcher.find()) {
			throw new AssertionError("No form " + formId);
		}
		StringBuilder body = new StringBuilder();
		Matcher input = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(matcher.group(2));
		while (input.find()) {
			body.append((body.length() == 0) ? "" : "&").append(_encode(input.group(1))).append('=').append(_encode(HtmlUtil.unescape(input.group(2))));
		}
		return _post(HtmlUtil.unescape(matcher.group(1)), body);
	}

	public static String action(String tab, String action, String... namesAndValues) throws Exception {
		return action(GUEST_SITE, tab, action, namesAndValues);
	}

	private static String _encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static String _post(String path, CharSequence body) throws Exception {
		return _send(HttpRequest.newBuilder(URI.create("http://localhost:" + _port + path)).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build()).body();
	}

	private static HttpResponse<String> _send(HttpRequest request) throws Exception {
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			throw new AssertionError("HTTP " + response.statusCode() + " for " + request.uri());
		}
		return response;
	}

	private static final Logger _logger = Logger.getLogger("as.asac.asacutils");
	private static final List<String> _messages = new ArrayList<>();
	private static int _port;

}
