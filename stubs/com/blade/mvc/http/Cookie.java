package com.blade.mvc.http;

/**
 * Stand-in for the web kit's cookie, written as one Set-Cookie header.
 */
public class Cookie {

	private String name;

	private String value;

	private String domain;

	private long maxAge = -1;

	private boolean httpOnly;

	public Cookie name(String name) {
		this.name = name;
		return this;
	}

	public Cookie value(String value) {
		this.value = value;
		return this;
	}

	public Cookie domain(String domain) {
		this.domain = domain;
		return this;
	}

	public Cookie maxAge(long maxAge) {
		this.maxAge = maxAge;
		return this;
	}

	public Cookie httpOnly(boolean httpOnly) {
		this.httpOnly = httpOnly;
		return this;
	}

	@Override
	public String toString() {
		return name + "=" + value + "; Path=/" + (maxAge >= 0 ? "; Max-Age=" + maxAge : "")
				+ (domain != null ? "; Domain=" + domain : "") + (httpOnly ? "; HttpOnly" : "");
	}
}
