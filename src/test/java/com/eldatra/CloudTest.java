/*
 * Checks that with env pre and mode 1, settings missing locally come from the app's stored props
 * while local ones win, and that configs take the pre value. It also checks that mode 1 is
 * reported and what login URL is built for a request.
 */
package com.eldatra;

import com.blade.mvc.WebContext;
import com.eldatra.dal.DBHelper;
import com.eldatra.kit.ConfigKit;

import java.util.Map;

import org.junit.Test;

import static com.eldatra.ZenTestSupport.*;
import static org.junit.Assert.*;

/**
 * Mode 1, env pre: the settings that app.properties leaves out come from zen_app.props.
 */
public class CloudTest {

	@Test
	public void cloudModePullsSettingsFromTheApp() throws Exception {
		// A local cdn is given so the test can show it wins over the cdn in the app's props.
		prepare("env=pre", "mode=1", mariadb("zen_test_cloud"), "cdn=//own");
		DBHelper.update("INSERT INTO zen_app (name, props, configs) VALUES ('demo', ?, ?)", "{\"cdn\":\"//cloud\",\"theme\":\"dark\"}",
				"[{\"name\":\"color\",\"value\":{\"daily\":\"red\",\"pre\":\"green\"}}]");
		start();
		// theme exists only in the app's props, so it must come from there.
		assertEquals("dark", ZenEnvironment.get("theme"));
		assertEquals("//own", ZenEnvironment.get("cdn"));
		// color has daily red and pre green, and env pre selects green.
		assertEquals("green", ConfigKit.get("color"));
		assertEquals(1, ((Map<?, ?>) json("/zeto/current.do").get("data")).get("mode"));
		context("app.test", "/a.html");
		assertEquals("https://bridge.pre.devsite.example/home.html?reback=" + enc("http://app.test/a.html"),
				ZenTokenKit.getLoginURL(WebContext.get().getRequest()));
	}
}
