/*
 * Creates each configured table that does not exist yet.
 */
package com.eldatra.eventbus;

import com.eldatra.ZenEnvironment;
import com.eldatra.dal.DBHelper;
import com.eldatra.driver.domain.Table;

/**
 * 数据库事件
 */
public class EventBiz {

	/**
	 * 建立表结构中缺少的表
	 */
	public static void dbRsync() {
		for (Table table : ZenEnvironment.getTables()) {
			// Example: table items with field title VARCHAR(64) gives CREATE TABLE IF NOT EXISTS
			// items (id VARCHAR(32) PRIMARY KEY, title VARCHAR(64)); existing tables are left
			// unchanged.
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table.getName())
					.append(" (id VARCHAR(32) PRIMARY KEY");
			table.getFields().forEach((field, type) -> sql.append(", ").append(field).append(' ').append(type));
			DBHelper.update(sql.append(")").toString());
		}
	}
}
