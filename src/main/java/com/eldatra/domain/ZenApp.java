/*
 * Holds an app name and its named config entries, filled from JSON by DBHelper.list or a config
 * driver; config and group find an entry by name and return its value or its options.
 */
package com.eldatra.domain;

import com.eldatra.kit.driver.ConfigOptionVO;
import com.eldatra.kit.driver.ConfigVO;
import com.eldatra.kit.driver.OptionValue;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用及其配置
 */
public class ZenApp {

	private String name;

	private List<ConfigVO> configs;

	public String getName() {
		return name;
	}

	public List<ConfigVO> getConfigs() {
		// Created lazily, so JSON without configs still gives an empty list that callers can add
		// to.
		if (configs == null) {
			configs = new ArrayList<>();
		}
		return configs;
	}

	/**
	 * 配置的值，没有为null
	 */
	public OptionValue config(String name) {
		ConfigVO config = ConfigVO.find(getConfigs(), name);
		return config == null ? null : config.getValue();
	}

	/**
	 * 配置的选项，没有为null
	 */
	public List<ConfigOptionVO> group(String name) {
		ConfigVO config = ConfigVO.find(getConfigs(), name);
		return config == null ? null : config.getOptions();
	}
}
