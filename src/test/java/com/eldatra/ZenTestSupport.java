/*
 * Gives each test class its own start of the program: prepare makes a new temporary directory,
 * sets it as user.dir, writes app.properties there with a free port and the given settings, and,
 * when db.url is set, opens the database. Tests can therefore insert rows and write config files
 * after prepare and before start, which calls the program's main for the app demo. Every later
 * request goes over HTTP to localhost on the same port. The port and the directory are static, so
 * each prepare replaces what the last one set.
 */
package com.eldatra;

import com.blade.kit.GsonKit;
import com.blade.mvc.WebContext;
import com.blade.mvc.http.Request;
import com.blade.mvc.http.Response;
import com.eldatra.dal.DBHelper;
import com.eldatra.kit.ConfigKit;
import com.sun.net.httpserver.Headers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

/**
 * Starts the program as its README does, in a temporary user.dir with its own app.properties, and talks HTTP to it.
 */
class ZenTestSupport {

	/**
	 * Taken by prepare from a socket that is closed again, so the service can listen on it.
	 */
	static int port;

	static Path dir;

	static {
		// Lets HttpURLConnection send headers it otherwise drops, such as Host.
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
	}

	/** A MariaDB database of that name, dropped first, as a db.url setting. */
	static String mariadb(String name) throws Exception {
		// Connects to the server rather than to a database, as root with an empty password, so
		// that the database can be dropped and each run starts empty.
		try (Connection connection = DriverManager.getConnection("jdbc:mariadb://localhost:3306/", "root", "")) {
			connection.createStatement().execute("DROP DATABASE IF EXISTS " + name);
		}
		// The two settings are joined by a newline so that they fit as one argument of prepare;
		// createDatabaseIfNotExist makes the driver create the dropped database again on the first
		// connection.
		return "db.url=jdbc:mariadb://localhost:3306/" + name + "?createDatabaseIfNotExist=true\ndb.user=root";
	}

	/** Writes app.properties into a new user.dir; with a database, opens it, so that rows can be put before the start. */
	static void prepare(String... settings) throws Exception {
		dir = Files.createTempDirectory("zen");
		System.setProperty("user.dir", dir.toString());
		// Port 0 asks the system for any free port; it is read and the socket closed before the
		// service opens it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The port line comes first, and every setting then gets its own line.
		write("app.properties", "port=" + port + "\n" + String.join("\n", settings) + "\n");
		ConfigKit.init(dir.toString());
		// DBHelper is opened only with a db.url, so modes without one start with no database.
		if (ZenEnvironment.has("db.url")) {
			DBHelper.init();
		}
	}

	static void start() throws Exception {
		// demo is the app name that the seeded rows and config files use.
		Zen.main(new String[]{"demo"});
	}

	static void write(String file, String content) throws IOException {
		Path path = dir.resolve(file);
		// Creates the parent folders, so that paths such as config/app can be written.
		Files.createDirectories(path.getParent());
		Files.write(path, content.getBytes(StandardCharsets.UTF_8));
	}

	static HttpURLConnection request(String path, String form, String... headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		// Redirects are not followed, so the test sees the service's own answer.
		connection.setInstanceFollowRedirects(false);
		// headers alternates name and value, so an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (form != null) {
			// setDoOutput makes HttpURLConnection send a POST; with form null the request stays a
			// GET.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		return connection;
	}

	static String body(HttpURLConnection connection) throws IOException {
		// For a code of 400 or above the body is on the error stream, so 404 and 500 answers can
		// still be read; a null stream gives an empty string.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; in != null && (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	static String get(String path, String... headers) throws IOException {
		return body(request(path, null, headers));
	}

	static Map<String, Object> json(String path, String... headers) throws IOException {
		return GsonKit.parseMap(get(path, headers));
	}

	static Map<String, Object> post(String path, String form, String... headers) throws IOException {
		return GsonKit.parseMap(body(request(path, form, headers)));
	}

	static String enc(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}

	/** A WebContext for this thread, for the kits that read the current request. */
	static void context(String host, String url) throws IOException {
		// Only Host is set, and the request is a GET with an empty body, set for the calling
		// thread only.
		Headers headers = new Headers();
		headers.add("Host", host);
		WebContext.set(new WebContext(new Request("GET", URI.create(url), headers, new ByteArrayInputStream(new byte[0])),
				new Response()));
	}
}
