/*
 * Looks up sites of the running application by id, name or domain, caching each site found under
 * three keys of the form column:value in one map. A miss queries zen_site filtered by the current
 * app name and fills all three keys, and removeCache drops them so the next lookup reads the table
 * again.
 */
package com.eldatra.dal;

import com.eldatra.ZenEnvironment;
import com.eldatra.domain.ZenSite;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 站点查询，带缓存
 */
public class SiteMapper {

	private static final SiteMapper instance = new SiteMapper();

	private final Map<String, ZenSite> cache = new ConcurrentHashMap<>();

	public static SiteMapper i() {
		return instance;
	}

	public ZenSite getById(String id) {
		return get("id", id);
	}

	public ZenSite getByName(String name) {
		return get("name", name);
	}

	public ZenSite getByDomain(String domain) {
		return get("domain", domain);
	}

	/**
	 * 删除站点缓存，下次查询重新读表
	 */
	public void removeCache(ZenSite site) {
		if (site != null) {
			cache.remove("id:" + site.getId());
			cache.remove("name:" + site.getName());
			cache.remove("domain:" + site.getDomain());
		}
	}

	/**
	 * Package-private so ApiMapper can preload sites; a null site from a failed lookup is skipped,
	 * so misses are never cached and are queried again each time.
	 */
	void put(ZenSite site) {
		if (site != null) {
			cache.put("id:" + site.getId(), site);
			cache.put("name:" + site.getName(), site);
			cache.put("domain:" + site.getDomain(), site);
		}
	}

	private ZenSite get(String column, String value) {
		ZenSite site = cache.get(column + ":" + value);
		if (site == null) {
			// column comes only from the three public getters, so the concatenated SQL names id,
			// name or domain.
			site = DBHelper.one(ZenSite.class, "SELECT * FROM zen_site WHERE app = ? AND " + column + " = ?",
					ZenEnvironment.getAppName(), value);
			put(site);
		}
		return site;
	}
}
