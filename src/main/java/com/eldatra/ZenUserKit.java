/*
 * Reads and updates zen_user rows through DBHelper: lookups by uid or name give the first matching
 * user or null, and search returns uid and nick maps.
 */
package com.eldatra;

import com.blade.kit.StringKit;
import com.eldatra.dal.DBHelper;
import com.eldatra.domain.ZenUser;

import java.util.List;
import java.util.Map;

/**
 * 用户工具类
 */
public class ZenUserKit {

	public static ZenUser get(String uid) {
		return DBHelper.one(ZenUser.class, "SELECT * FROM zen_user WHERE uid = ?", uid);
	}

	public static ZenUser getByName(String name) {
		return DBHelper.one(ZenUser.class, "SELECT * FROM zen_user WHERE name = ?", name);
	}

	/**
	 * 更换ukey，旧cookie失效
	 */
	public static void updateUkey(String uid) {
		// A new object id as ukey no longer equals the Ukey cookie that RequestUtil.getUser
		// checks, so the user's earlier login stops working.
		DBHelper.update("UPDATE zen_user SET ukey = ? WHERE uid = ?", StringKit.objectId(), uid);
	}

	/**
	 * 按名称或昵称搜索用户
	 */
	public static List<Map<String, Object>> search(String keyword, int limit) {
		// The keyword is wrapped in % on both sides and bound as a parameter, so it matches
		// anywhere in name or nick.
		String like = "%" + keyword + "%";
		return DBHelper.query("SELECT uid, nick FROM zen_user WHERE name LIKE ? OR nick LIKE ? LIMIT ?", like, like, limit);
	}
}
