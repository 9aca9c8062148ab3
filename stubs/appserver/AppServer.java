/*
 * Stand-in for the app's server and its sign-in service, which can't be had here: plain Java on a
 * loopback port, serving just what the app calls. The sign-in exchanges any auth token for a SACSID
 * cookie; the API answers only requests that carry a cookie it issued, stores uploaded log files
 * under keys it hands out, and stores and lists posted sessions, locations and registration ids.
 * Run on its own: java -cp target/classes appserver.AppServer [port]
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class AppServer {
	private static final String COOKIE = "SACSID";
	private static final long COOKIE_LIFETIME = 24 * 3600 * 1000L;

	private final HttpServer server;
	private final Set<String> issuedCookies = Collections.synchronizedSet(new HashSet<String>());
	/** Uploaded log files by key: the file's name and its text. */
	public final Map<String, String[]> files = Collections.synchronizedMap(new LinkedHashMap<String, String[]>());
	/** Stored JSON objects. */
	public final List<String> sessions = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> locations = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> signatures = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> gcmIds = Collections.synchronizedList(new ArrayList<String>());

	public AppServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	public static void main(String[] args) throws IOException {
		AppServer appServer = new AppServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("App server stand-in at " + appServer.url());
	}

	/** The server's root URL, ending in a slash. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		boolean post = "POST".equals(exchange.getRequestMethod());
		if (path.equals("/_ah/login")) {
			signIn(exchange);
		} else if (!signedIn(exchange)) {
			reply(exchange, 401, "Sign in first");
		} else if (!post && (path.equals("/log") || path.equals("/wifilog"))) {
			reply(exchange, 200, url() + "upload" + path);
		} else if (post && path.startsWith("/upload/")) {
			upload(exchange);
		} else if (post && path.equals("/sessiondata")) {
			Map<String, String> form = readForm(exchange);
			sessions.add(unwrap(form.get("session"), "session"));
			locations.add(unwrap(form.get("location"), "location"));
			signatures.add(unwrap(form.get("signature"), "signature"));
			reply(exchange, 200, "stored");
		} else if (post && path.equals("/sessions/")) {
			sessions.add(unwrap(readForm(exchange).get("session"), "session"));
			reply(exchange, 200, "stored");
		} else if (post && path.equals("/gcm")) {
			gcmIds.add(unwrap(readForm(exchange).get("gcm"), "id").replace("\"", ""));
			reply(exchange, 200, "stored");
		} else if (!post && path.equals("/sessioncount/")) {
			reply(exchange, 200, "{\"session_count\": " + sessions.size() + "}");
		} else if (!post && path.equals("/sessions/")) {
			reply(exchange, 200, array(sessions));
		} else if (!post && path.equals("/locations/")) {
			reply(exchange, 200, array(locations));
		} else {
			reply(exchange, 404, "Not found");
		}
	}

	/**
	 * With an auth token, answers a redirect to the continue URL that sets a new SACSID cookie for a
	 * day; without one, answers 200 and no cookie.
	 */
	private void signIn(HttpExchange exchange) throws IOException {
		Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
		String token = query.get("auth");
		if (token == null || token.isEmpty()) {
			reply(exchange, 200, "No auth token");
			return;
		}
		String cookie = UUID.randomUUID().toString();
		issuedCookies.add(cookie);
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd-MMM-yy HH:mm:ss z", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String expires = format.format(new Date(System.currentTimeMillis() + COOKIE_LIFETIME));
		exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + cookie + "; expires=" + expires + "; path=/");
		exchange.getResponseHeaders().add("Location", query.get("continue"));
		reply(exchange, 302, "Signed in");
	}

	private boolean signedIn(HttpExchange exchange) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList()))
			for (String cookie : header.split(";\\s*"))
				if (cookie.startsWith(COOKIE + "=") && issuedCookies.contains(cookie.substring(COOKIE.length() + 1)))
					return true;
		return false;
	}

	/** Stores the first file part of a multipart form and answers the key it is stored under. */
	private void upload(HttpExchange exchange) throws IOException {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0];
		String body = new String(readBody(exchange), StandardCharsets.ISO_8859_1);
		int headersEnd = body.indexOf("\r\n\r\n");
		int contentEnd = body.indexOf("\r\n--" + boundary, headersEnd);
		if (headersEnd < 0 || contentEnd < 0) {
			reply(exchange, 400, "No file");
			return;
		}
		String headers = body.substring(0, headersEnd);
		int name = headers.indexOf("filename=\"") + 10;
		String filename = headers.substring(name, headers.indexOf('"', name));
		String text = new String(body.substring(headersEnd + 4, contentEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		String key = "key-" + UUID.randomUUID();
		files.put(key, new String[] {filename, text});
		reply(exchange, 200, key);
	}

	/** The value of the object {"name": value} as JSON text, as the app's JSONObject writes it. */
	private static String unwrap(String json, String name) {
		String prefix = "{\"" + name + "\":";
		if (json == null || !json.startsWith(prefix) || !json.endsWith("}"))
			throw new IllegalArgumentException("Not a \"" + name + "\" object: " + json);
		return json.substring(prefix.length(), json.length() - 1);
	}

	private static String array(List<String> values) {
		synchronized (values) {
			return "[" + String.join(",", values) + "]";
		}
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		return parseForm(new String(readBody(exchange), StandardCharsets.UTF_8));
	}

	private static Map<String, String> parseForm(String encoded) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		if (encoded == null)
			return form;
		for (String pair : encoded.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0)
				form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
		}
		return form;
	}

	private static byte[] readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
