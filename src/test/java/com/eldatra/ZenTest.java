/*
 * Starts the service once for the whole class, with env dev and mode 3, on a new MariaDB database.
 * Before start it seeds the demo app's configs, its _dbConfig_ schema, five templates and three
 * users. The tests then drive the service over HTTP and call the kits directly. All tests share
 * that one service and its database, so notes and config names they add, and user keys they renew,
 * stay for the tests that follow. Kits that read the current request need context to set a
 * WebContext on the calling thread first.
 */
package com.eldatra;

import com.blade.kit.EncryptKit;
import com.blade.kit.GsonKit;
import com.blade.mvc.WebContext;
import com.blade.mvc.http.Cookie;
import com.eldatra.dal.DBHelper;
import com.eldatra.executor.EnjoyExecutor;
import com.eldatra.kit.ConfigKit;
import com.eldatra.kit.driver.ConfigOptionVO;
import com.eldatra.kit.driver.OptionValue;

import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.eldatra.ZenTestSupport.*;
import static org.junit.Assert.*;

/**
 * Mode 3 (MariaDB), env dev: the request path, sign-in, settings, the data API and pages.
 */
public class ZenTest {

	/**
	 * The cookie header for u1 with ukey k1, the ADMIN user; a request that sends it is signed in
	 * as u1.
	 */
	private static final String[] ALICE = {"Cookie", "Uid=u1; Ukey=k1"};

	@BeforeClass
	public static void startService() throws Exception {
		// With UTC, #date(0) renders the epoch as 1970-01-01 00:00:00 whatever the machine's zone
		// is.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		prepare("env=dev", "mode=3", mariadb("zen_test_dev"), "cdn=//cdn.test");
		// color has one value for each of daily, pre and online and one option, key a with value
		// 1, which #config("color", "a") and tcode read.
		DBHelper.update("INSERT INTO zen_app (name, configs) VALUES ('demo', ?)", "[{\"name\":\"color\",\"title\":\"颜色\",\"type\":1,"
				+ "\"value\":{\"daily\":\"red\",\"pre\":\"green\",\"online\":\"blue\"},\"options\":[{\"key\":\"a\",\"value\":\"1\"}]}]");
		String template = "INSERT INTO zen_template (app, name, content) VALUES ('demo', ?, ?)";
		DBHelper.update(template, "_dbConfig_", "[{\"name\":\"note\",\"fields\":{\"title\":\"VARCHAR(255)\",\"body\":\"TEXT\"}}]");
		// Each directive writes one field between the bars, and
		// pagesRenderStoredTemplatesWithEveryDirective expects those fields in order; #set writes
		// nothing, but it gives part.html its who.
		DBHelper.update(template, "home.html", "#set(who = \"me\")#date(0)|#shortdate(0)|#date(0, \"yyyy\")|#cdn(\"/a.js\")|#lib(\"x.js\")|"
				+ "#lib(\"y.css\")|#config(\"color\")|#config(\"color\", \"a\")|#block(\"part.html\")|"
				+ "#datasource(\"note/list\", notes)#for(n : notes)#(n.title)#end");
		DBHelper.update(template, "part.html", "part #(who)");
		DBHelper.update(template, "plain.html", "#(path)-#(env)");
		DBHelper.update(template, "robots.txt", "#(path)");
		String user = "INSERT INTO zen_user (uid, name, nick, pwd, ukey, tag) VALUES (?, ?, ?, ?, ?, ?)";
		// pwd holds the MD5 hex of the password, and login is posted the plain text.
		DBHelper.update(user, "u1", "alice", "Alice", EncryptKit.md5("secret"), "k1", "ADMIN");
		DBHelper.update(user, "u2", "bob", "Bob", EncryptKit.md5("other"), "k2", "");
		DBHelper.update(user, "u3", "carol", "Carol", EncryptKit.md5("other"), "k3", "");
		start();
	}

	@Test
	public void startReadsSettingsWritesLogAndAnswers() throws Exception {
		// The log file is named after the app name passed to main.
		assertTrue(Files.isRegularFile(dir.resolve("log/demo.log")));
		assertEquals("ok", json("/zeto/status.do").get("message"));
	}

	@Test
	public void statusAnswersGetPostAndCallback() throws Exception {
		assertEquals("ok", post("/zeto/status.do", "").get("message"));
		// With callback, the same JSON comes back wrapped as cb(...), and the expected text also
		// fixes the field order message, data, action.
		assertEquals("cb({\"message\":\"ok\",\"data\":null,\"action\":0})", get("/zeto/status.do?callback=cb"));
		// The quote, the backslash and the newline must be escaped by toJSON for the message to
		// parse back the same.
		assertEquals("a\"b\\c\nd", GsonKit.parseMap(ZenResult.fail("a\"b\\c\nd").toJSON()).get("message"));
	}

	@Test
	public void mergedRequestAnswersEachName() throws Exception {
		String merge = "[{\"name\":\"a\",\"url\":\"/zeto/current.do\",\"params\":{}},"
				+ "{\"name\":\"n\",\"url\":\"/note/list.json\",\"params\":{\"id\":\"none\"}}]";
		// The _ parameter holds a URL-encoded JSON list of calls, and each result comes back in
		// data under its name.
		Map<?, ?> data = (Map<?, ?>) json("/_.do?_=" + enc(merge)).get("data");
		assertEquals("demo", ((Map<?, ?>) data.get("a")).get("app"));
		assertEquals(Collections.emptyList(), data.get("n"));
		// A value that is not a JSON list answers 500 rather than a JSON failure.
		assertEquals(500, request("/_.do?_=oops", null).getResponseCode());
	}

	@Test
	public void unknownPathsAnswer404() throws Exception {
		assertEquals(404, request("/zeto/status", null).getResponseCode());
		assertEquals(404, request("/missing.html", null).getResponseCode());
	}

	@Test
	public void unknownActionsFailAndActionErrorsComeBackFatal() throws Exception {
		// Both an unknown action and an unknown module answer action 1.
		assertEquals(1, json("/zeto/nothing.do").get("action"));
		assertEquals(1, json("/nobody/status.do").get("action"));
		// map=%5B decodes to a lone "[", which is not valid JSON; an error thrown inside an action
		// comes back as action 2.
		assertEquals(2, post("/zeto/setTcode.do", "key=k&map=%5B", ALICE).get("action"));
	}

	@Test
	public void tablesAndAppConfigComeFromTheDatabase() {
		// WHERE 1 = 0 returns no rows, but the query still fails if the note table or its title
		// and body columns are missing.
		assertTrue(DBHelper.query("SELECT id, title, body FROM note WHERE 1 = 0").isEmpty());
		assertEquals("red", ConfigKit.get("color"));
	}

	@Test
	public void loginChecksTheUserAndPassword() throws Exception {
		Map<String, Object> result = post("/zeto/login.do", "username=alice&password=secret");
		assertEquals("登录成功", result.get("message"));
		Map<?, ?> profile = (Map<?, ?>) ((Map<?, ?>) result.get("data")).get("profile");
		assertEquals("k1", profile.get("ukey"));
		assertEquals("ADMIN", profile.get("tag"));
		result = post("/zeto/login.do", "username=alice&password=secret&redirect=/home.html");
		// With a redirect parameter, login answers action 6 and the target in data.uri.
		assertEquals(6, result.get("action"));
		assertEquals("/home.html", ((Map<?, ?>) result.get("data")).get("uri"));
		assertEquals("用户不存在", post("/zeto/login.do", "username=nobody&password=x").get("message"));
		assertEquals("密码不能为空", post("/zeto/login.do", "username=alice&password=").get("message"));
		assertEquals("密码错误", post("/zeto/login.do", "username=alice&password=wrong").get("message"));
	}

	@Test
	public void currentShowsTheSignedInUser() throws Exception {
		Map<?, ?> anonymous = (Map<?, ?>) json("/zeto/current.do").get("data");
		assertEquals(3, anonymous.get("mode"));
		assertNull(anonymous.get("uid"));
		Map<?, ?> data = (Map<?, ?>) json("/zeto/current.do", ALICE).get("data");
		assertEquals("Alice", data.get("nick"));
		assertEquals(true, data.get("isAdmin"));
		assertEquals("ADMIN", data.get("tag"));
		// A wrong Ukey for a known Uid is treated as anonymous.
		assertNull(((Map<?, ?>) json("/zeto/current.do", "Cookie", "Uid=u1; Ukey=wrong").get("data")).get("uid"));
	}

	@Test
	public void logoutRenewsTheUkeyAndClearsCookies() throws Exception {
		// This test logs out u3, not u1, because logout renews the ukey, and the u1 cookie that
		// other tests send must stay valid.
		HttpURLConnection logout = request("/zeto/logout.do", null, "Cookie", "Uid=u3; Ukey=k3");
		assertEquals(200, logout.getResponseCode());
		String cookies = String.join("\n", logout.getHeaderFields().get("Set-cookie"));
		assertTrue(cookies, cookies.contains("Ukey=;") && cookies.contains("zenUser=;"));
		// The old ukey k3 no longer signs in.
		assertNull(((Map<?, ?>) json("/zeto/current.do", "Cookie", "Uid=u3; Ukey=k3").get("data")).get("uid"));
	}

	@Test
	public void nickAndNicksAnswerEachUid() throws Exception {
		assertEquals("Bob", json("/zeto/nick.do?uid=u2").get("data"));
		Map<?, ?> nicks = (Map<?, ?>) json("/zeto/nicks.do?uids=u1&uids=u2").get("data");
		assertEquals("Alice", nicks.get("u1"));
		assertEquals("Bob", nicks.get("u2"));
	}

	@Test
	public void userSearchNeedsAKeywordAndASignIn() throws Exception {
		List<?> users = (List<?>) json("/zeto/user.do?keyword=o", ALICE).get("data");
		// keyword o matches bob and carol but not alice, so there are two results.
		assertEquals(2, users.size());
		assertFalse(((Map<?, ?>) users.get(0)).containsKey("ukey"));
		assertNull(json("/zeto/user.do", ALICE).get("data"));
		// The search needs both a keyword and a signed-in user; without either, data is null.
		assertNull(json("/zeto/user.do?keyword=o").get("data"));
	}

	@Test
	public void tokenKitTokensLoginUrlsAndCookies() throws Exception {
		String token = ZenTokenKit.set("u2");
		String late = ZenTokenKit.set("u2");
		// A token is good for one check: the first gives user u2, and the second check of the same
		// token gives null.
		assertEquals("Bob", ZenTokenKit.check(token).getNick());
		assertNull(ZenTokenKit.check(token));
		context("app.test:8080", "/a.html?x=1");
		assertEquals("http://bridge.devsite.example/home.html?reback=" + enc("http://app.test:8080/a.html?x=1"),
				ZenTokenKit.getLoginURL(WebContext.get().getRequest()));
		List<Cookie> cookies = ZenTokenKit.cookies(ZenUserKit.get("u2"));
		// In the cookie list the second entry is Ukey and the third holds the profile as JSON.
		assertTrue(cookies.get(1).toString().startsWith("Ukey=k2;"));
		assertTrue(cookies.get(2).toString().contains("\"nick\":\"Bob\""));
		context("app.proxy.test", "/a.html?isWeixin=1");
		// With isWeixin=1 in the URL and the app name shop, the login URL takes another host and
		// path, and a redirect parameter in place of reback.
		assertEquals("http://shop-bridge.proxy.devsite.example/weixinOpen/wap.do?redirect=" + enc("http://app.proxy.test/a.html?isWeixin=1"),
				ZenTokenKit.getLoginURL(WebContext.get().getRequest(), "shop"));
		Thread.sleep(5100);
		// late was never checked before this; after 5.1 seconds it gives null, so tokens expire by
		// then.
		assertNull(ZenTokenKit.check(late));
	}

	@Test
	public void tcodesAndTcodeAnswerGroups() throws Exception {
		Map<?, ?> groups = (Map<?, ?>) json("/zeto/tcodes.do?names=color&names=none").get("data");
		// The unknown name none does not fail the call; the color group lists its option, a with
		// value 1.
		assertEquals("1", ((Map<?, ?>) ((List<?>) groups.get("color")).get(0)).get("value"));
		assertEquals("名称不能为空", json("/zeto/tcodes.do").get("message"));
		assertEquals("a", ((Map<?, ?>) ((List<?>) json("/zeto/tcode.do?key=color", ALICE).get("data")).get(0)).get("key"));
		// tcode needs a signed-in user: without a cookie it answers hasError.
		assertEquals(true, json("/zeto/tcode.do?key=color").get("hasError"));
	}

	@Test
	public void configKitAddsSetsAndRemovesByApp() {
		assertTrue(ConfigKit.addByApp("demo", "size", "尺寸", 1));
		// Adding a name that exists already returns false.
		assertFalse(ConfigKit.addByApp("demo", "size", "尺寸", 1));
		ConfigKit.setByApp("demo", "size", Collections.singletonList(new ConfigOptionVO("s", "small")));
		// The three OptionValue arguments are the daily, pre and online values; env dev reads the
		// first, 10, while the option list set just before still answers s with small.
		ConfigKit.setByApp("demo", "size", new OptionValue("10", "20", "30"));
		assertEquals("small", ConfigKit.get("size", "s"));
		assertEquals("10", ConfigKit.get("size"));
		ConfigKit.removeByApp("demo", "size");
		ZenEnvironment.refreshAppConfig();
		assertNull(ConfigKit.getGroup("size"));
	}

	@Test
	public void dataApiAddsListsUpdatesAndDeletesNotes() throws Exception {
		// add answers the new row's id as data.
		String one = (String) json("/note/add.json?title=one&body=b", ALICE).get("data");
		json("/note/add.json?title=two&body=b", ALICE);
		// Each list parameter is a filter; body=b matches both notes added here, and adding
		// title=one narrows the list to the first.
		assertEquals(2, ((List<?>) json("/note/list.json?body=b").get("data")).size());
		List<?> found = (List<?>) json("/note/list.json?body=b&title=one").get("data");
		assertEquals(one, ((Map<?, ?>) found.get(0)).get("id"));
		json("/note/update.json?id=" + one + "&title=uno", ALICE);
		assertEquals("uno", ((Map<?, ?>) ((List<?>) json("/note/list.json?id=" + one).get("data")).get(0)).get("title"));
		json("/note/delete.json?id=" + one, ALICE);
		assertTrue(((List<?>) json("/note/list.json?id=" + one).get("data")).isEmpty());
		// Adding without a signed-in user answers action 3.
		assertEquals(3, json("/note/add.json?title=x").get("action"));
		// An unknown table and an unknown operation both answer hasError.
		assertEquals(true, json("/nothing/list.json").get("hasError"));
		assertEquals(true, json("/note/drop.json", ALICE).get("hasError"));
	}

	@Test
	public void pagesRenderStoredTemplatesWithEveryDirective() throws Exception {
		DBHelper.update("INSERT INTO note (id, title, body) VALUES ('p1', 'page', 'x')");
		String expected = "1970-01-01 00:00:00|1970-01-01|1970|//cdn.test/a.js|<script src=\"//cdn.test/lib/x.js\"></script>|"
				+ "<link rel=\"stylesheet\" href=\"//cdn.test/lib/y.css\">|red|1|part me|page";
		// With title=page in the query, the datasource list holds only the row inserted above,
		// even though other tests add notes.
		HttpURLConnection home = request("/home.html?title=page", null);
		assertEquals("text/html; charset=UTF-8", home.getContentType());
		assertEquals(expected, body(home));
		// The root path renders the same page as /home.html.
		assertEquals(expected, get("/?title=page"));
		HttpURLConnection text = request("/robots.txt", null);
		assertEquals("text/plain; charset=UTF-8", text.getContentType());
		// A .txt template is served as text/plain, and #(path) is the request path.
		assertEquals("/robots.txt", body(text));
	}

	@Test
	public void sculAndRenderTemplateRenderAStoredTemplate() throws Exception {
		context("localhost", "/");
		// The barrier holds all eight tasks until each has set its own WebContext, so the eight
		// scul calls on the same template run at the same time.
		CyclicBarrier together = new CyclicBarrier(8);
		Callable<String> scul = () -> {
			context("localhost", "/");
			together.await();
			return EnjoyExecutor.scul("/plain.html");
		};
		for (Future<String> page : Executors.newFixedThreadPool(8).invokeAll(Collections.nCopies(8, scul))) {
			assertEquals("/plain.html-dev", page.get());
		}
		// #(path) gives the path and #(env) gives dev.
		assertEquals("/plain.html-dev", EnjoyExecutor.renderTemplate("/plain.html"));
	}

	@Test
	public void serializeWritesAppPropertiesAndTheEnvironment() throws Exception {
		ZenEnvironment.serialize(Collections.singletonMap("extra", "1"));
		assertEquals("1", ZenEnvironment.get("extra"));
		// serialize writes the given pair into app.properties in the temporary directory as well
		// as into ZenEnvironment.
		assertTrue(new String(Files.readAllBytes(dir.resolve("app.properties")), "UTF-8").contains("extra=1"));
	}
}
