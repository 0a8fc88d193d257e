/*
 * Holds request parameters whose value may be a String array, a List or a single object, and turns
 * any of these into strings on read.
 */
package com.eldatra;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * 请求参数：一个名称可有多个值
 */
public class ZenData extends HashMap<String, Object> {

	/**
	 * 第一个值
	 */
	public String get(String key) {
		String[] values = getParameters(key);
		return values == null || values.length == 0 ? null : values[0];
	}

	/**
	 * 全部值
	 */
	public String[] getParameters(String key) {
		Object value = super.get(key);
		// A missing name casts null, so both this and get return null.
		if (value == null || value instanceof String[]) {
			return (String[]) value;
		}
		if (value instanceof List) {
			// Each element passes through String.valueOf, so a null element becomes the text null.
			return ((List<?>) value).stream().map(String::valueOf).toArray(String[]::new);
		}
		return new String[]{value.toString()};
	}

	public Set<String> getKeys() {
		return keySet();
	}
}
