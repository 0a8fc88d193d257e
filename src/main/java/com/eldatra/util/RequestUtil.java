/*
 * Finds the logged-in user from cookies and builds a page that redirects to a result's message.
 */
package com.eldatra.util;

import com.blade.kit.GsonKit;
import com.blade.mvc.http.Request;
import com.eldatra.ZenResult;
import com.eldatra.ZenUserKit;
import com.eldatra.domain.ZenUser;

/**
 * 请求工具
 */
public class RequestUtil {

	/**
	 * Uid 与 Ukey cookie 对应的用户，否则为null
	 */
	public static ZenUser getUser(Request request) {
		String uid = request.cookie("Uid");
		String ukey = request.cookie("Ukey");
		if (uid == null || ukey == null) {
			return null;
		}
		ZenUser user = ZenUserKit.get(uid);
		// The user counts only if the Ukey cookie equals the stored ukey, so ZenUserKit.updateUkey
		// ends earlier logins.
		return user != null && ukey.equals(user.getUkey()) ? user : null;
	}

	/**
	 * 用脚本跳转到结果的 message
	 */
	public static String jsGOTO(ZenResult result) {
		// Serialising the message to JSON gives a quoted, escaped string literal for the script.
		return "<html><body><script>location.href = " + GsonKit.stringify(result.getMessage()) + ";</script></body></html>";
	}
}
