/*
 * A site is an app with an id and a domain, sharing its config lookup.
 */
package com.eldatra.domain;

/**
 * 站点及其配置
 */
public class ZenSite extends ZenApp {

	private String id;

	private String domain;

	public String getId() {
		return id;
	}

	public String getDomain() {
		return domain;
	}
}
