/*
 * Serves the site's own request handlers, each returning a ZenResult. They cover a status probe,
 * config group reads and writes, nickname lookups, password login and logout, and a description of
 * the current environment and user. Handlers get request parameters as ZenData and the resolved
 * user, which may be null. Several handlers check that user and its tags themselves before doing
 * anything. Login compares an MD5 digest of the submitted password with the stored value; logout
 * updates the user's ukey and clears the cookie.
 */
package com.eldatra.controller;

import com.blade.kit.EncryptKit;
import com.blade.kit.GsonKit;
import com.blade.mvc.WebContext;
import com.google.common.base.Strings;
import com.eldatra.ZenData;
import com.eldatra.ZenEnvironment;
import com.eldatra.ZenResult;
import com.eldatra.ZenTokenKit;
import com.eldatra.ZenUserKit;
import com.eldatra.annotation.AccessRole;
import com.eldatra.annotation.MethodType;
import com.eldatra.domain.ZenMethod;
import com.eldatra.domain.ZenRole;
import com.eldatra.domain.ZenSite;
import com.eldatra.domain.ZenUser;
import com.eldatra.kit.ConfigKit;
import com.eldatra.kit.driver.ConfigOptionVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@AccessRole(ZenRole.ANONYMITY)
public class Zeto {

	/**
	 * Success payload returned by status.
	 */
	private static final String OK = "ok";

	/**
	 * Used both as the environment setting to read and as the key under which current reports it.
	 */
	private static final String ENV = "env";

	/**
	 * 状态检测
	 */
	@MethodType(ZenMethod.ALL)
	public ZenResult status() {
		// MethodType ALL lets this respond to any request method, so it can serve as a plain
		// liveness check.
		return ZenResult.success(OK);
	}

	public ZenResult component(ZenData ctx, ZenUser zenUser) {
		return null;
	}

	/**
	 * 获取组件参数
	 */
	public ZenResult tcodes(ZenData ctx, ZenUser zenUser) {
		// Each name becomes its own key in the result, so a repeated name is only written again.
		// For example, names=a,b without "api" gives {a: getGroup(a), b: getGroup(b)}.
		String[] nameList = ctx.getParameters("names");
		if (null == nameList || nameList.length == 0) {
			return ZenResult.fail("名称不能为空");
		}

		ZenResult result = ZenResult.success();

		String api = ctx.get("api");
		if (Strings.isNullOrEmpty(api)) {
			for (String name : nameList) {
				result.put(name, ConfigKit.getGroup(name));
			}
		} else {

			if (zenUser == null) {
				return result;
			}

		}
		return result;
	}

	/**
	 * A missing uid and an unknown uid both give a success with no data.
	 */
	public ZenResult nick(ZenData ctx) {
		String uid = ctx.get("uid");
		ZenResult result = ZenResult.success();
		if (uid == null) {
			return result;
		}
		ZenUser zenUser = ZenUserKit.get(uid);
		if (zenUser != null) {
			result.setData(zenUser.getNick());
		}
		return result;
	}

	/**
	 * Unknown uids are left out of the map instead of being mapped to null. For example, uids=1,2
	 * where only 1 exists gives {1: nick}.
	 */
	public ZenResult nicks(ZenData ctx) {
		String[] uids = ctx.getParameters("uids");
		ZenResult result = ZenResult.success();
		if (uids == null || 0 == uids.length) {
			return result;
		}
		for (String uid : uids) {
			ZenUser zenUser = ZenUserKit.get(uid);
			if (zenUser != null) {
				result.put(uid, zenUser.getNick());
			}
		}
		return result;
	}

	public ZenResult login(ZenData ctx) {
		String username = ctx.get("username");
		String password = ctx.get("password");

		ZenUser zenUser = ZenUserKit.getByName(username);
		// The user is checked before the password, so an unknown user gets "用户不存在" even when the
		// password is empty. A user with an empty stored pwd is treated as nonexistent.
		if (zenUser == null || Strings.isNullOrEmpty(zenUser.getPwd())) {
			return ZenResult.fail("用户不存在");
		}

		if (Strings.isNullOrEmpty(password))
			return ZenResult.fail("密码不能为空");

		// The stored pwd must be exactly the EncryptKit.md5 text of the plain password, because
		// equals is case-sensitive.
		password = EncryptKit.md5(password);
		if (!password.equals(zenUser.getPwd()))
			return ZenResult.fail("密码错误");

		String redirect = ctx.get("redirect");
		Map<String, Object> profile = ZenTokenKit.profile(zenUser);
		// With a redirect, the login result carries the target; without one, it carries a success
		// message.
		if (Strings.isNullOrEmpty(redirect))
			return ZenResult.login(profile).setMessage("登录成功");
		else
			return ZenResult.login(redirect, profile);
	}

	public ZenResult logout(ZenUser zenUser) {
		// An anonymous caller still gets success, since there is nothing to clear.
		if (null == zenUser) {
			return ZenResult.success();
		}

		ZenUserKit.updateUkey(zenUser.getUid());
		return ZenResult.success().setCookies(ZenTokenKit.cleanCookie());
	}

	public ZenResult current(ZenUser zenUser) {
		ZenResult result = ZenResult.success().put("mode", ZenEnvironment.getMode()).put(ENV, ZenEnvironment.get(ENV))
				.put("app", ZenEnvironment.getAppName());

		// siteId is added only in multi-site mode and only when Invoke.prepareContext resolved a
		// site for this request.
		if (ZenEnvironment.isMulti()) {
			ZenSite zenSite = WebContext.get().getZenSite();
			if (zenSite != null) {
				result.put("siteId", zenSite.getId());
			}
		}

		if (zenUser == null) {
			return result;
		}
		// User fields are added only for a logged-in caller; "u" carries the upgrade flag.
		return result.put("uid", zenUser.getUid()).put("nick", zenUser.getNick()).put("isAdmin", zenUser.isAdmin())
				.put("u", ZenEnvironment.isUpgrade()).put("tag", zenUser.getTag());
	}

	public ZenResult user(ZenData ctx, ZenUser zenUser) {
		String keyword = ctx.get("keyword");
		// An anonymous caller or an empty keyword gets an empty success; otherwise at most 5
		// matches are returned.
		if (zenUser == null || (Strings.isNullOrEmpty(keyword))) {
			return ZenResult.success();
		}
		return ZenResult.success().setData(ZenUserKit.search(keyword, 5));
	}

	public ZenResult tcode(ZenData ctx, ZenUser zenUser) {
		if (null == zenUser) {
			return ZenResult.fail();
		}
		String name = ctx.get("key");
		return ZenResult.success().setData(ConfigKit.getGroup(name));
	}

	public ZenResult setTcode(ZenData ctx, ZenUser zenUser) {
		// Only users tagged ADMIN or DEVELOPER may write options.
		if (null == zenUser || (!zenUser.hasTag(ZenRole.ADMIN) && !zenUser.hasTag(ZenRole.DEVELOPER))) {
			return ZenResult.fail();
		}

		String name = ctx.get("key");
		List<ConfigOptionVO> options = new ArrayList<>();

		// "map" must be a JSON array of objects with title and value. A null title throws
		// NullPointerException from toString, while a missing value becomes the text "null"
		// through String.valueOf.
		List<Map<String, Object>> list = GsonKit.parseListMap(ctx.get("map"));
		list.forEach(dict -> {
			options.add(new ConfigOptionVO(dict.get("title").toString(), String.valueOf(dict.get("value"))));
		});

		// The group is created for the user's site on first save, with name as both arguments,
		// before its options are written.
		if (null == ConfigKit.getGroupBySite(name)) {
			ConfigKit.addBySite(zenUser.siteId(), name, name, 2);
		}
		ConfigKit.setBySite(zenUser.siteId(), name, options);

		return ZenResult.success("保存成功");
	}

	public ZenResult monitor(ZenUser zenUser) {
		// Anyone not tagged DEVELOPER, including anonymous callers, gets a plain failure.
		if (null != zenUser && zenUser.hasTag(ZenRole.DEVELOPER)) {
			return null;
		} else {
			return ZenResult.fail();
		}
	}

	public ZenResult check() {
		return null;
	}
}
