/*
 * Defines how config lists are read and written for an app or a site. The default add, set and
 * remove methods each read the whole list, change it in memory and write all of it back.
 */
package com.eldatra.kit.driver;

import java.util.List;

/**
 * 配置存储驱动：target 在 isApp 时为应用名，否则为站点id
 */
public interface IConfigDriver {

	/**
	 * 读取目标的全部配置
	 */
	List<ConfigVO> read(String target, boolean isApp);

	/**
	 * 写回目标的全部配置
	 */
	void write(String target, List<ConfigVO> configs, boolean isApp);

	/**
	 * 添加配置，同名已存在时返回false
	 */
	default boolean add(String target, String name, String title, int type, boolean isApp) {
		List<ConfigVO> configs = read(target, isApp);
		if (ConfigVO.find(configs, name) != null) {
			return false;
		}
		// Example: adding color to [size] writes [size, color]; adding size again returns false
		// and writes nothing.
		configs.add(new ConfigVO(name, title, type));
		write(target, configs, isApp);
		return true;
	}

	default void set(String target, String name, List<ConfigOptionVO> options, boolean isApp) {
		List<ConfigVO> configs = read(target, isApp);
		ConfigVO config = ConfigVO.find(configs, name);
		// An unknown name changes nothing and skips the write, and the caller is not told.
		if (config != null) {
			config.setOptions(options);
			write(target, configs, isApp);
		}
	}

	default void set(String target, String name, OptionValue value, boolean isApp) {
		List<ConfigVO> configs = read(target, isApp);
		ConfigVO config = ConfigVO.find(configs, name);
		if (config != null) {
			config.setValue(value);
			write(target, configs, isApp);
		}
	}

	default void remove(String target, String name, boolean isApp) {
		List<ConfigVO> configs = read(target, isApp);
		// removeIf drops every entry with that name, and the write is skipped when none matched.
		if (configs.removeIf(config -> config.getName().equals(name))) {
			write(target, configs, isApp);
		}
	}
}
