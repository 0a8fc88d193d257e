/*
 * Loads templates with TemplateKit.loadFromDB, passing the base template path along with the name.
 */
package com.eldatra.executor.enjoy.source;

import com.blade.kit.TemplateKit;

/**
 * 站点的皮肤模板：模板根路径为站点id
 */
public class SkinSource extends TemplateSource {

	@Override
	protected String load(String name, String baseTemplatePath) {
		return TemplateKit.loadFromDB(name, baseTemplatePath);
	}
}
