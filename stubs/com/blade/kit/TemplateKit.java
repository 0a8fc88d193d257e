package com.blade.kit;

import com.eldatra.ZenEnvironment;
import com.eldatra.dal.DBHelper;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the web kit's template store: templates are rows of zen_template (app, name, content).
 */
public class TemplateKit {

	/** The content of the app's template of that name, or null. */
	public static String loadFromDB(String name, String app) {
		List<Map<String, Object>> rows = DBHelper.query("SELECT content FROM zen_template WHERE app = ? AND name = ?", app, name);
		return rows.isEmpty() ? null : (String) rows.get(0).get("content");
	}

	/** The content of the current app's template of that name, or null. */
	public static String load(String name) {
		return loadFromDB(name, ZenEnvironment.getAppName());
	}
}
