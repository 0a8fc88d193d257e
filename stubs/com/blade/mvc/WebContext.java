package com.blade.mvc;

import com.blade.mvc.http.Request;
import com.blade.mvc.http.Response;
import com.eldatra.domain.ZenSite;

/**
 * Stand-in for the web kit's per-request context: the request, its response and the site it is for, held per thread.
 */
public class WebContext {

	private static final ThreadLocal<WebContext> current = new ThreadLocal<>();

	private final Request request;

	private final Response response;

	private ZenSite zenSite;

	public WebContext(Request request, Response response) {
		this.request = request;
		this.response = response;
	}

	public static WebContext get() {
		return current.get();
	}

	public static void set(WebContext webContext) {
		current.set(webContext);
	}

	public Request getRequest() {
		return request;
	}

	public Response getResponse() {
		return response;
	}

	public ZenSite getZenSite() {
		return zenSite;
	}

	public void setZenSite(ZenSite zenSite) {
		this.zenSite = zenSite;
	}
}
