/*
 * Holds one config value for each of the daily, pre and online environments; any of them may be
 * null.
 */
package com.eldatra.kit.driver;

/**
 * 各环境的配置值
 */
public class OptionValue {

	private String daily;

	private String pre;

	private String online;

	public OptionValue(String daily, String pre, String online) {
		this.daily = daily;
		this.pre = pre;
		this.online = online;
	}

	public String getDaily() {
		return daily;
	}

	public String getPre() {
		return pre;
	}

	public String getOnline() {
		return online;
	}
}
