/*
 * Tests multi-site mode against a database seeded with one app, a site s1 with its own color
 * config and a home.html skin, and two users of s1: an admin and a user with no role. It checks
 * that the Host header resolves the site by name or by domain, and that site configs take
 * precedence over the app's. It also checks that setTcode needs a site admin and that ConfigKit
 * edits one site's configs.
 */
package com.eldatra;

import com.blade.mvc.WebContext;
import com.eldatra.dal.DBHelper;
import com.eldatra.dal.SiteMapper;
import com.eldatra.domain.ZenSite;
import com.eldatra.kit.ConfigKit;
import com.eldatra.kit.driver.ConfigOptionVO;
import com.eldatra.kit.driver.ConfigVO;
import com.eldatra.kit.driver.OptionValue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.eldatra.ZenTestSupport.*;
import static org.junit.Assert.*;

/**
 * multi=true: each request's site comes from its Host, and its configs come before the app's.
 */
public class MultiSiteTest {

	/**
	 * Host header that resolves to site s1 by its name under the privateDomain zen.test.
	 */
	private static final String[] SITE = {"Host", "site1.zen.test"};

	@BeforeClass
	public static void startService() throws Exception {
		prepare("env=dev", "mode=3", mariadb("zen_test_multi"), "multi=true", "privateDomain=zen.test");
		// The app has color app-red and size M, and the site overrides only color.
		DBHelper.update("INSERT INTO zen_app (name, configs) VALUES ('demo', ?)",
				"[{\"name\":\"color\",\"value\":{\"daily\":\"app-red\"}},{\"name\":\"size\",\"value\":{\"daily\":\"M\"}}]");
		DBHelper.update("INSERT INTO zen_site (id, app, name, domain, configs) VALUES ('s1', 'demo', 'site1', 'www.shop.test', ?)",
				"[{\"name\":\"color\",\"value\":{\"daily\":\"site-red\"}}]");
		// The template's app column holds the site id s1, making it that site's skin page.
		DBHelper.update("INSERT INTO zen_template (app, name, content) VALUES ('s1', 'home.html', ?)", "#config(\"color\")|#config(\"size\")");
		String user = "INSERT INTO zen_user (uid, name, nick, ukey, tag, siteId) VALUES (?, ?, ?, ?, ?, 's1')";
		DBHelper.update(user, "u1", "admin", "Admin", "k1", "ADMIN");
		// u2 has an empty tag, so it holds no role.
		DBHelper.update(user, "u2", "guest", "Guest", "k2", "");
		start();
	}

	@Test
	public void theSiteComesFromTheHostByNameOrDomain() throws Exception {
		assertEquals("s1", ((Map<?, ?>) json("/zeto/current.do", SITE).get("data")).get("siteId"));
		// The same site is found through its own domain.
		assertEquals("s1", ((Map<?, ?>) json("/zeto/current.do", "Host", "www.shop.test").get("data")).get("siteId"));
	}

	@Test
	public void aSitePageRendersItsSkinWithSiteConfigsFirst() throws Exception {
		// color comes from the site as site-red, while size, absent on the site, falls back to the
		// app's M.
		assertEquals("site-red|M", get("/home.html", SITE));
	}

	@Test
	public void setTcodeByASiteAdminLeavesTheGroup() throws Exception {
		String form = "key=theme&map=" + enc("[{\"title\":\"k\",\"value\":\"v\"}]");
		// The roleless user gets an error result, the admin's save succeeds, and the group is then
		// read back through tcode.
		assertEquals(true, post("/zeto/setTcode.do", form, "Host", SITE[1], "Cookie", "Uid=u2; Ukey=k2").get("hasError"));
		assertEquals("保存成功", post("/zeto/setTcode.do", form, "Host", SITE[1], "Cookie", "Uid=u1; Ukey=k1").get("message"));
		List<?> group = (List<?>) json("/zeto/tcode.do?key=theme", "Host", SITE[1], "Cookie", "Uid=u1; Ukey=k1").get("data");
		assertEquals("v", ((Map<?, ?>) group.get(0)).get("value"));
	}

	@Test
	public void configKitAddsSetsAndRemovesBySite() throws Exception {
		context(SITE[1], "/");
		// The add returns true because font is not yet among the site's configs.
		assertTrue(ConfigKit.addBySite("s1", "font", "字体", 1));
		ConfigKit.setBySite("s1", "font", new OptionValue("serif", null, null));
		ConfigKit.setBySite("s1", "font", Collections.singletonList(new ConfigOptionVO("f", "mono")));
		// The site is put into the request context so that ConfigKit.get reads its configs.
		WebContext.get().setZenSite(SiteMapper.i().getById("s1"));
		assertEquals("serif", ConfigKit.get("font"));
		assertEquals("mono", ConfigKit.get("font", "f"));
		ConfigKit.removeBySite("s1", "font");
		ZenSite site = SiteMapper.i().getById("s1");
		// Dropping the cached site makes the next SiteMapper lookup read the updated row.
		SiteMapper.i().removeCache(site);
		assertNull(ConfigVO.find(ConfigKit.selectBySite("s1"), "font"));
	}
}
