package com.blade.mvc;

import com.blade.mvc.http.Request;
import com.blade.mvc.http.Response;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.function.Consumer;

/**
 * Stand-in for the web kit's server, on the JDK's HTTP server: each request gets a WebContext, set for its thread,
 * goes to the handler, and its Response is written out after the handler returns.
 */
public class WebServer {

	public static void start(int port, Consumer<WebContext> handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> serve(exchange, handler));
		server.start();
	}

	private static void serve(HttpExchange exchange, Consumer<WebContext> handler) throws IOException {
		try {
			Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI(), exchange.getRequestHeaders(),
					exchange.getRequestBody());
			Response response = new Response();
			WebContext webContext = new WebContext(request, response);
			WebContext.set(webContext);
			handler.accept(webContext);
			response.writeTo(exchange);
		} finally {
			WebContext.set(null);
			exchange.close();
		}
	}
}
