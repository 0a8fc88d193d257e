/*
 * Starts the service once, with env online and mode 3, on a new MariaDB database, with the app,
 * its config overrides, the table schema, the tag and the version written as files under config/
 * rather than as rows. The tests then check that ConfigKit, the created table, ZenEnvironment and
 * the login URL all follow those files.
 */
package com.eldatra;

import com.blade.mvc.WebContext;
import com.eldatra.dal.DBHelper;
import com.eldatra.executor.EnjoyExecutor;
import com.eldatra.kit.ConfigKit;
import com.eldatra.kit.driver.OptionValue;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.eldatra.ZenTestSupport.*;
import static org.junit.Assert.*;

/**
 * Env online: the app, its configs and the schema come from the files under config/.
 */
public class OnlineTest {

	@BeforeClass
	public static void startService() throws Exception {
		// prepare makes the temporary directory and opens the database, so it must run before the
		// files below are written and before the template row is inserted.
		prepare("env=online", "mode=3", mariadb("zen_test_online"));
		write("config/app", "{\"name\":\"demo\",\"configs\":[{\"name\":\"color\",\"value\":{\"online\":\"blue\"}},"
				+ "{\"name\":\"size\",\"value\":{\"online\":\"L\"}}]}");
		// color is set to blue in config/app and to navy here, and the test expects navy, so this
		// file's value wins; size is not in this file and comes from config/app as L.
		write("config/app.config", "[{\"name\":\"color\",\"value\":{\"online\":\"navy\"}}]");
		write("config/schema.json", "[{\"name\":\"note\",\"fields\":{\"title\":\"VARCHAR(255)\"}}]");
		write("config/tag", "t1");
		write("config/version", "v9");
		DBHelper.update("INSERT INTO zen_template (app, name, content) VALUES ('demo', 'page.html', 'one')");
		start();
	}

	@Test
	public void onlineReadsTheConfigFiles() throws Exception {
		assertEquals("navy", ConfigKit.get("color"));
		assertEquals("L", ConfigKit.get("size"));
		// The query succeeds only if the note table was created from schema.json at start.
		assertTrue(DBHelper.query("SELECT id, title FROM note").isEmpty());
		assertEquals("t1", ZenEnvironment.getTag());
		assertEquals("v9", ZenEnvironment.getVersion());
		context("app.test", "/a.html");
		assertEquals("https://bridge.service.example/home.html?reback=" + enc("http://app.test/a.html"),
				ZenTokenKit.getLoginURL(WebContext.get().getRequest()));
	}

	@Test
	public void configKitWritesTheAppFile() {
		// addByApp returns true for a name the app does not have yet.
		assertTrue(ConfigKit.addByApp("demo", "shape", "形状", 1));
		// The third OptionValue argument is the online value, since env online reads round from
		// it.
		ConfigKit.setByApp("demo", "shape", new OptionValue(null, null, "round"));
		assertEquals("round", ConfigKit.get("shape"));
		ConfigKit.removeByApp("demo", "shape");
		// The removal reaches ConfigKit.get only after refreshAppConfig, which is why the test
		// calls it before expecting null.
		ZenEnvironment.refreshAppConfig();
		assertNull(ConfigKit.get("shape"));
		assertEquals("navy", ConfigKit.get("color"));
	}

	@Test
	public void removeCacheMakesTheNextRenderReadTheTemplate() throws Exception {
		// The first render reads the stored template, and later renders reuse it.
		assertEquals("one", get("/page.html"));
		DBHelper.update("UPDATE zen_template SET content = 'two' WHERE name = 'page.html'");
		// The row now says two, but the render still gives one from the cache.
		assertEquals("one", get("/page.html"));
		// removeCache is called outside any request, so this gives the test thread a WebContext
		// first.
		context("localhost", "/");
		EnjoyExecutor.removeCache("page.html");
		assertEquals("two", get("/page.html"));
	}
}
