package com.blade.mvc.http;

import com.eldatra.ZenData;
import com.sun.net.httpserver.Headers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;

/**
 * Stand-in for the web kit's request: its parameters, from the query and a url-encoded form body, come as one ZenData
 * whose values are String arrays, a repeated name keeping all its values.
 */
public class Request {

	private final String method;

	private final URI uri;

	private final Headers headers;

	private final ZenData parameters = new ZenData();

	public Request(String method, URI uri, Headers headers, InputStream body) throws IOException {
		this.method = method;
		this.uri = uri;
		this.headers = headers;
		addParameters(uri.getRawQuery());
		String type = headers.getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = body.read(buffer)) > 0; ) {
				content.write(buffer, 0, n);
			}
			addParameters(content.toString("UTF-8"));
		}
	}

	private void addParameters(String query) throws IOException {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			String[] values = (String[]) parameters.getOrDefault(name, new String[0]);
			values = Arrays.copyOf(values, values.length + 1);
			values[values.length - 1] = value;
			parameters.put(name, values);
		}
	}

	public String uri() {
		return uri.getPath();
	}

	/** The path with its query. */
	public String url() {
		return uri.getRawQuery() == null ? uri.getRawPath() : uri.getRawPath() + "?" + uri.getRawQuery();
	}

	public String host() {
		return header("Host");
	}

	public String method() {
		return method;
	}

	public String header(String name) {
		return headers.getFirst(name);
	}

	/**
	 * Always false in this stub, so no request counts as secure; the web kit's request reports
	 * whether the connection really is secure.
	 */
	public boolean isSecure() {
		return false;
	}

	public ZenData parameters() {
		return parameters;
	}

	/** The value of the named cookie, or null. */
	public String cookie(String name) {
		String header = header("Cookie");
		if (header == null) {
			return null;
		}
		for (String pair : header.split(";")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).trim().equals(name)) {
				return pair.substring(eq + 1).trim();
			}
		}
		return null;
	}
}
