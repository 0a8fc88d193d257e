/*
 * Renders Enjoy templates to strings, building one Engine per key on first use and keeping it in a
 * shared static map. The key is the app name or the current site's id, with "scul" appended for
 * server-side templates. Every engine gets the same custom directives, while the block directive
 * and the source factory depend on the kind of engine. Each render passes path, mode, env and site
 * as template parameters. removeCache evicts one template from the app or site engine.
 */
package com.eldatra.executor;

import com.blade.mvc.WebContext;
import com.jfinal.template.Engine;
import com.jfinal.template.Template;
import com.eldatra.ZenEnvironment;
import com.eldatra.domain.ZenSite;
import com.eldatra.executor.enjoy.ApiDirective;
import com.eldatra.executor.enjoy.CdnDirective;
import com.eldatra.executor.enjoy.ConfigDirective;
import com.eldatra.executor.enjoy.DateDirective;
import com.eldatra.executor.enjoy.LibDirective;
import com.eldatra.executor.enjoy.SculBlockDirective;
import com.eldatra.executor.enjoy.ShortDateDirective;
import com.eldatra.executor.enjoy.SkinBlockDirective;
import com.eldatra.executor.enjoy.TemplateBlockDirective;
import com.eldatra.executor.enjoy.source.SculSource;
import com.eldatra.executor.enjoy.source.SkinSource;
import com.eldatra.executor.enjoy.source.TemplateSource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EnjoyExecutor {

	/**
	 * Filled only by get. For example, app "demo" yields keys "demo" and "demoscul", and a site
	 * with id s1 yields "s1".
	 */
	private static Map<String, Engine> engines = new ConcurrentHashMap<>();
	
	private static final String ENV_KEY = "env";
	
	/**
	 * 渲染服务端模板
	 */
	public static String scul(String path) {
		return render(path, true);
	}

	/**
	 * 渲染模块
	 */
	public static String render(String path) {
		return render(path, false);
	}

	/**
	 * 渲染模块
	 */
	public static String renderTemplate(String path) {
		// Always uses the app's template-mode engine whatever the current site. Returns null when
		// the engine yields no template.
		Map<String, Object> params = getParams(path);
		String appName = ZenEnvironment.getAppName();
		Engine engine = EnjoyExecutor.get(appName, false, false);
		Template template = engine.getTemplate(path);
		if (template == null) {
			return null;
		}
		return template.renderToString(params);
	}

	public static String render(String path, boolean isScul) {
		Map<String, Object> params = getParams(path);
		String appName = null;
		boolean isSkinMode = false;
		// The site comes from the per-request WebContext. When a site is present, its id picks the
		// engine and skin sources are used.
		ZenSite site = WebContext.get().getZenSite();
		if (site == null) {
			appName = ZenEnvironment.getAppName();
		} else {
			appName = site.getId();
			isSkinMode = true;
		}
		Engine engine = EnjoyExecutor.get(appName, isScul, isSkinMode);
		Template template = engine.getTemplate(path);
		return template.renderToString(params);
	}

	private static Map<String, Object> getParams(String path) {
		// A fresh map per call, so each render sees only these four values.
		Map<String, Object> params = new HashMap<>();
		params.put("path", path);
		params.put("mode", ZenEnvironment.getMode());
		params.put(ENV_KEY, ZenEnvironment.get(ENV_KEY));
		params.put("site", WebContext.get().getZenSite());
		return params;
	}

	/**
	 * 移除一个模板缓存
	 */
	public static void removeCache(String cacheKey) {
		// In dev mode no eviction is done.
		if (ZenEnvironment.isDev()) {
			return;
		}
		String name = ZenEnvironment.getAppName();
		ZenSite site = WebContext.get().getZenSite();
		// Keys containing ".html" go to the app engine even when a site is active, and other keys
		// go to the site engine. For example, "index.html" with site s1 uses the app engine, while
		// "header" uses "s1". "scul" engines are never addressed here.
		if (site != null && !cacheKey.contains(".html")) {
			name = site.getId();
		}
		Engine engine = engines.get(name);
		if (engine == null) {
			return;
		}
		// The leading slash makes the key match the template path form the engine cached.
		engine.removeTemplateCache("/" + cacheKey);
	}

	/**
	 * Synchronized so that two first callers cannot both build an engine under the same name.
	 * Engine.create registers names globally in Enjoy, so each name must be created only once.
	 */
	private static synchronized Engine get(String name, boolean isScul, boolean isSkinMode) {
		if (isScul) {
			name += "scul";
		}
		if (engines.containsKey(name)) {
			return engines.get(name);
		}
		Engine templateEngine = Engine.create(name);
		// Outside online mode, dev mode lets Enjoy reload changed templates.
		if (!ZenEnvironment.isOnline()) {
			templateEngine.setDevMode(true);
		}

		// The built-in date and define directives are removed; date is then replaced by the custom
		// DateDirective.
		templateEngine.removeDirective("date");
		templateEngine.removeDirective("define");
		templateEngine.addDirective("date", DateDirective.class);
		templateEngine.addDirective("shortdate", ShortDateDirective.class);
		templateEngine.addDirective("datasource", ApiDirective.class);
		templateEngine.addDirective("cdn", CdnDirective.class);
		templateEngine.addDirective("lib", LibDirective.class);
		templateEngine.addDirective("config", ConfigDirective.class);

		// Scul engines get no base template path. Other engines use their key (the app name or
		// site id) as base path.
		if (isScul) {
			templateEngine.addDirective("block", SculBlockDirective.class);
			templateEngine.setSourceFactory(new SculSource());
		} else {
			templateEngine.setBaseTemplatePath(name);
			if (isSkinMode) {
				templateEngine.addDirective("block", SkinBlockDirective.class);
				templateEngine.setSourceFactory(new SkinSource());
			} else {
				templateEngine.addDirective("block", TemplateBlockDirective.class);
				templateEngine.setSourceFactory(new TemplateSource());
			}
		}
		templateEngine.setEncoding("UTF-8");
		engines.put(name, templateEngine);
		return templateEngine;

	}

}
