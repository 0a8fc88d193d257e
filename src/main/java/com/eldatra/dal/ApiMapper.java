/*
 * Loads per-application data from the database: the props JSON of a zen_app row as a ZenData, and
 * every zen_site row of an app into the SiteMapper cache. One shared instance is reached through
 * i().
 */
package com.eldatra.dal;

import com.blade.kit.GsonKit;
import com.eldatra.ZenData;
import com.eldatra.domain.ZenSite;

import java.util.List;
import java.util.Map;

/**
 * 应用的设置与站点
 */
public class ApiMapper {

	private static final ApiMapper instance = new ApiMapper();

	public static ApiMapper i() {
		return instance;
	}

	/**
	 * 应用 props 列的设置，没有为空
	 */
	public ZenData selectConfig(String appName) {
		ZenData config = new ZenData();
		List<Map<String, Object>> rows = DBHelper.query("SELECT props FROM zen_app WHERE name = ?", appName);
		// Only the first row counts, and no row or a null props column leaves the map empty rather
		// than null.
		if (!rows.isEmpty() && rows.get(0).get("props") != null) {
			config.putAll(GsonKit.parseMap(rows.get(0).get("props").toString()));
		}
		return config;
	}

	/**
	 * 加载应用的站点到缓存
	 */
	public void init(String appName) {
		DBHelper.list(ZenSite.class, "SELECT * FROM zen_site WHERE app = ?", appName).forEach(SiteMapper.i()::put);
	}
}
