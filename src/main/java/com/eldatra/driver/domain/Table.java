/*
 * Describes a table by name and a map from each field name to its SQL type text, used to build
 * table definitions and queries.
 */
package com.eldatra.driver.domain;

import java.util.Map;

/**
 * 数据表结构：字段名到SQL类型
 */
public class Table {

	private String name;

	private Map<String, String> fields;

	public String getName() {
		return name;
	}

	public Map<String, String> getFields() {
		return fields;
	}
}
