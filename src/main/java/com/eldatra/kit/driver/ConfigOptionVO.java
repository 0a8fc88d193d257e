/*
 * A key and value pair among a config entry's options.
 */
package com.eldatra.kit.driver;

/**
 * 配置选项
 */
public class ConfigOptionVO {

	private String key;

	private String value;

	public ConfigOptionVO(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
