package com.blade.mvc.http;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the web kit's response: what the handler sets is written out once it returns.
 */
public class Response {

	private int status = 200;

	private String contentType = "text/plain; charset=UTF-8";

	private String body = "";

	private final Headers headers = new Headers();

	public Response status(int status) {
		this.status = status;
		return this;
	}

	public void text(String text) {
		body = text;
	}

	public void html(String html) {
		contentType = "text/html; charset=UTF-8";
		body = html;
	}

	public void redirect(String location) {
		status = 302;
		headers.add("Location", location);
	}

	public Response cookie(Cookie cookie) {
		headers.add("Set-Cookie", cookie.toString());
		return this;
	}

	/** Writes the status, the headers and the body to the exchange. */
	public void writeTo(HttpExchange exchange) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().putAll(headers);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
