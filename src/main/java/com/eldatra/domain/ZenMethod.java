/*
 * Request method filters, compared by their string with the request method in DoExecutor.
 */
package com.eldatra.domain;

/**
 * 请求方法
 */
public enum ZenMethod {
	ALL("ALL"), GET("GET"), POST("POST");

	private final String value;

	ZenMethod(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
