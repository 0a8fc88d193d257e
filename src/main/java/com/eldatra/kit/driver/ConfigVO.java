/*
 * One named config entry with a title, an integer type, a value per environment and an optional
 * list of options; the drivers edit lists of these, and find locates one by name.
 */
package com.eldatra.kit.driver;

import java.util.List;

/**
 * 配置项
 */
public class ConfigVO {

	private String name;

	private String title;

	private int type;

	private OptionValue value;

	private List<ConfigOptionVO> options;

	public ConfigVO(String name, String title, int type) {
		this.name = name;
		this.title = title;
		this.type = type;
	}

	/**
	 * 按名称查找，没有为null
	 */
	public static ConfigVO find(List<ConfigVO> configs, String name) {
		for (ConfigVO config : configs) {
			// The first entry whose name is exactly equal wins, and an empty list gives null.
			if (config.getName().equals(name)) {
				return config;
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public OptionValue getValue() {
		return value;
	}

	public void setValue(OptionValue value) {
		this.value = value;
	}

	public List<ConfigOptionVO> getOptions() {
		return options;
	}

	public void setOptions(List<ConfigOptionVO> options) {
		this.options = options;
	}
}
