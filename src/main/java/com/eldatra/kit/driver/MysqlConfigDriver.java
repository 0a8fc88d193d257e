/*
 * Keeps configs as JSON in the configs column of the zen_app row named target, or of the zen_site
 * row whose id is target.
 */
package com.eldatra.kit.driver;

import com.blade.kit.GsonKit;
import com.eldatra.dal.DBHelper;
import com.eldatra.domain.ZenApp;
import com.eldatra.domain.ZenSite;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置存于数据库：zen_app 或 zen_site 的 configs 列
 */
public class MysqlConfigDriver implements IConfigDriver {

	@Override
	public List<ConfigVO> read(String target, boolean isApp) {
		ZenApp owner = isApp ? DBHelper.getApp(target) : DBHelper.one(ZenSite.class, "SELECT * FROM zen_site WHERE id = ?", target);
		// A missing row reads as an empty list, and writing for it updates zero rows.
		return owner == null ? new ArrayList<>() : owner.getConfigs();
	}

	@Override
	public void write(String target, List<ConfigVO> configs, boolean isApp) {
		String sql = isApp ? "UPDATE zen_app SET configs = ? WHERE name = ?" : "UPDATE zen_site SET configs = ? WHERE id = ?";
		// The whole list is serialised and replaces the column value.
		DBHelper.update(sql, GsonKit.stringify(configs), target);
	}
}
