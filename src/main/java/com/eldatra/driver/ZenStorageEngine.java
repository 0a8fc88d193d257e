/*
 * Serves table access for a uri of the form table/op, where op is list, add, update or delete. The
 * table definition comes from the current request's site if there is one, else from the app; list
 * needs no user, while writes do. Columns are taken only from the table's defined fields that have
 * a non-null parameter, and every value is bound as a parameter.
 */
package com.eldatra.driver;

import com.blade.kit.StringKit;
import com.blade.mvc.WebContext;
import com.eldatra.ZenData;
import com.eldatra.ZenEnvironment;
import com.eldatra.ZenResult;
import com.eldatra.dal.DBHelper;
import com.eldatra.domain.ZenSite;
import com.eldatra.domain.ZenUser;
import com.eldatra.driver.domain.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 数据接口：uri 为 表名/操作
 */
public class ZenStorageEngine {

	private static final String ID = "id";

	public ZenResult execute(String uri, ZenData ctx, ZenUser user) {
		// Only the first slash splits, so users/list/x gives op list/x, which is rejected below.
		int slash = uri.indexOf('/');
		if (slash < 0) {
			return ZenResult.fail("接口不存在");
		}
		String name = uri.substring(0, slash);
		String op = uri.substring(slash + 1);
		ZenSite site = WebContext.get().getZenSite();
		Table table = site == null ? ZenEnvironment.getTable(name) : ZenEnvironment.getTableByApp(name, site.getId());
		if (table == null) {
			return ZenResult.fail("表不存在");
		}
		if ("list".equals(op)) {
			return list(table, ctx);
		}
		if (!"add".equals(op) && !"update".equals(op) && !"delete".equals(op)) {
			return ZenResult.fail("操作不存在");
		}
		if (user == null) {
			return ZenResult.noLogin();
		}
		// Fields without a parameter are left out, so update sets only the given columns and add
		// leaves the rest to column defaults.
		List<String> columns = given(table, ctx);
		List<Object> values = new ArrayList<>();
		columns.forEach(column -> values.add(ctx.get(column)));
		if ("add".equals(op)) {
			String id = StringKit.objectId();
			// Inserting at index 0 of both lists keeps the new id aligned with its column;
			// example: columns [name] become [id, name] and the SQL gets two placeholders.
			values.add(0, id);
			columns.add(0, ID);
			DBHelper.update("INSERT INTO " + table.getName() + " (" + String.join(", ", columns) + ") VALUES ("
					+ String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
			return ZenResult.success().setData(id);
		}
		if ("update".equals(op)) {
			values.add(ctx.get(ID));
			// Example: columns [name, age] give SET name = ?, age = ? WHERE id = ?, with the id
			// parameter bound last.
			DBHelper.update("UPDATE " + table.getName() + " SET " + String.join(" = ?, ", columns) + " = ? WHERE id = ?",
					values.toArray());
		} else {
			DBHelper.update("DELETE FROM " + table.getName() + " WHERE id = ?", ctx.get(ID));
		}
		return ZenResult.success();
	}

	/**
	 * 字段或id相等的行
	 */
	private ZenResult list(Table table, ZenData ctx) {
		List<String> columns = given(table, ctx);
		List<Object> values = new ArrayList<>();
		// The select returns id and every defined field, whether or not it is used as a filter.
		StringBuilder sql = new StringBuilder("SELECT id, ").append(String.join(", ", table.getFields().keySet()))
				.append(" FROM ").append(table.getName()).append(" WHERE 1 = 1");
		// An id parameter becomes one more equality filter; WHERE 1 = 1 lets every filter start
		// with AND, and with no filters every row comes back.
		if (ctx.get(ID) != null) {
			columns.add(ID);
		}
		for (String column : columns) {
			sql.append(" AND ").append(column).append(" = ?");
			values.add(ctx.get(column));
		}
		return ZenResult.success().setData(DBHelper.query(sql.toString(), values.toArray()));
	}

	/**
	 * 参数中给出的字段
	 */
	private static List<String> given(Table table, ZenData ctx) {
		List<String> columns = new ArrayList<>();
		for (String field : table.getFields().keySet()) {
			// ctx.get gives the first value, so a parameter counts whenever it is present, even as
			// an empty string.
			if (ctx.get(field) != null) {
				columns.add(field);
			}
		}
		return columns;
	}
}
