/*
 * Holds one JDBC connection shared by the whole process and runs every statement through it. init
 * opens it from the db.url, db.user and db.password settings and runs the bundled zen.sql script;
 * query and update then prepare statements with positional parameters. init, query and update are
 * synchronized on the class, so statements on the shared connection run one at a time. list and
 * one build typed objects from query rows by serialising each row to JSON and parsing it back.
 */
package com.eldatra.dal;

import com.blade.kit.GsonKit;
import com.eldatra.ZenEnvironment;
import com.eldatra.domain.ZenApp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 数据库连接：db.url 指向 MariaDB/MySQL 或 SQLite
 */
public class DBHelper {

	/**
	 * Null until init succeeds; query treats null as no database and returns no rows, while update
	 * and prepare need init to have run first.
	 */
	private static Connection connection;

	/**
	 * 打开连接并建立框架表
	 */
	public static synchronized void init() {
		try {
			connection = DriverManager.getConnection(ZenEnvironment.get("db.url"), ZenEnvironment.get("db.user"),
					ZenEnvironment.get("db.password"));
			// The script is read as UTF-8 and split at every semicolon, each non-blank piece
			// running as its own statement, so a semicolon may only end a statement.
			String script = new BufferedReader(new InputStreamReader(DBHelper.class.getResourceAsStream("/zen.sql"),
					StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));
			for (String sql : script.split(";")) {
				if (!sql.trim().isEmpty()) {
					update(sql);
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException("数据库连接失败", e);
		}
	}

	/**
	 * 应用及其配置，没有或未连接为null
	 */
	public static ZenApp getApp(String name) {
		return one(ZenApp.class, "SELECT * FROM zen_app WHERE name = ?", name);
	}

	/**
	 * 查询，未连接时为空
	 */
	public static synchronized List<Map<String, Object>> query(String sql, Object... params) {
		List<Map<String, Object>> rows = new ArrayList<>();
		if (connection == null) {
			return rows;
		}
		try (PreparedStatement statement = prepare(sql, params); ResultSet resultSet = statement.executeQuery()) {
			ResultSetMetaData meta = resultSet.getMetaData();
			while (resultSet.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				// JDBC columns are 1-based; each label, which follows an AS alias, becomes a key,
				// and LinkedHashMap keeps the select order.
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.put(meta.getColumnLabel(i), resultSet.getObject(i));
				}
				rows.add(row);
			}
			return rows;
		} catch (SQLException e) {
			// The failed SQL text becomes the message, with the SQLException kept as the cause.
			throw new IllegalStateException(sql, e);
		}
	}

	public static synchronized int update(String sql, Object... params) {
		try (PreparedStatement statement = prepare(sql, params)) {
			return statement.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(sql, e);
		}
	}

	/**
	 * 查询并转成对象，configs 列的JSON转成配置列表
	 */
	public static <T> List<T> list(Class<T> type, String sql, Object... params) {
		List<T> list = new ArrayList<>();
		for (Map<String, Object> row : query(sql, params)) {
			// A configs column holds JSON text, so it is parsed to a list first and the object's
			// configs field receives a list rather than a quoted string.
			Object configs = row.get("configs");
			if (configs != null) {
				row.put("configs", GsonKit.parse(configs.toString(), List.class));
			}
			// Row keys become JSON field names, so column labels must match the target type's
			// field names to be filled.
			list.add(GsonKit.parse(GsonKit.stringify(row), type));
		}
		return list;
	}

	public static <T> T one(Class<T> type, String sql, Object... params) {
		List<T> list = list(type, sql, params);
		// Only the first row is returned, though the query still reads every matching row.
		return list.isEmpty() ? null : list.get(0);
	}

	private static PreparedStatement prepare(String sql, Object... params) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// params[0] binds to placeholder 1, and so on in order.
			statement.setObject(i + 1, params[i]);
		}
		return statement;
	}
}
