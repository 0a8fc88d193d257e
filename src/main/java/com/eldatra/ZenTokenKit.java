/*
 * Links login tokens to user ids through ZenCache and builds the cookies and profile map that
 * represent a logged-in user. set stores a prefixed token-to-uid entry, and check resolves it back
 * to a ZenUser through ZenCache.getWithClean and ZenUserKit. cookies, cleanCookie and the
 * one-argument profile read the current request or site from WebContext, so they need an active
 * request. getLoginURL builds the redirect to the bridge login app for the current environment.
 */
package com.eldatra;

import com.blade.kit.GsonKit;
import com.blade.kit.StringKit;
import com.blade.mvc.WebContext;
import com.blade.mvc.http.Cookie;
import com.blade.mvc.http.Request;
import com.google.common.base.Strings;
import com.eldatra.domain.ZenUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * token工具类
 *
 */
public class ZenTokenKit {

    private static final Logger log = LoggerFactory.getLogger(ZenTokenKit.class);

    /**
     * Prepended by both set and check, so both sides use the same cache key.
     */
    private static final String prefix = "TK_";

    private static final String PROXY = "proxy";

    private static final String BRIDGE_APP = "bridge";

    /**
     * Max age given to all three login cookies.
     */
    private static final long loginTime = 1296000L;

    /**
     * Lifetime passed to ZenCache.set for each token entry.
     */
    private static final int tokenTime = 5;

    private static final String splitDot = ".";

    private static final String[] cookieKeys = new String[]{"Uid", "Ukey", "zenUser"}; // cookie删除关键词

    /**
     * 通过token获取用户信息
     * @param token
     * @return
     */
    public static ZenUser check(String token) {
        if (Strings.isNullOrEmpty(token)) return null;
        token = prefix + token; // 获取token信息
        String uid = ZenCache.getWithClean(token);
        // An empty or missing uid means an unknown token and gives null.
        if (Strings.isNullOrEmpty(uid)) {
            return null;
        }
        return ZenUserKit.get(uid);
    }

    public static String getLoginURL(Request request) {
        return getLoginURL(request, null);
    }

    /**
     * 获取跳转登录页的url
     * @param request
     * @return
     */
    public static String getLoginURL(Request request, String appName) {
        // Example: appName "shop" targets "shop-bridge", and null targets plain "bridge".
        if (appName == null) appName = BRIDGE_APP;
        else appName += "-" + BRIDGE_APP;
        String host = request.host();
        String isWeixin = request.parameters().get("isWeixin");
        String domain;
        // The host is chosen by online first, then pre, then whether the request host contains
        // "proxy"; only online and pre use https.
        if (ZenEnvironment.isOnline()) {
            domain = "https://" + appName + ".service.example";
        } else if (ZenEnvironment.isPre()) {
            domain = "https://" + appName + ".pre.devsite.example";
        } else if (host.contains(PROXY)) {
            domain = "http://" + appName + ".proxy.devsite.example";
        } else {
            domain = "http://" + appName + ".devsite.example";
        }
        // A reback parameter overrides the return address; otherwise the current request URL with
        // its scheme is used, and it is URL-encoded either way.
        String url = request.parameters().get("reback");
        if (Strings.isNullOrEmpty(url)) {
            url = request.isSecure() ? "https://" : "http://";
            url += host + request.url();
        }
        url = StringKit.urlEncode(url);
        // Requests carrying any isWeixin value go to the weixinOpen endpoint with redirect instead
        // of the home page with reback.
        if (Strings.isNullOrEmpty(isWeixin)) {
            return domain + "/home.html?reback=" + url;
        }
        return domain + "/weixinOpen/wap.do?redirect=" + url;
    }

    /**
     * 清除zenCookie
     *
     * @return
     */
    public static List<Cookie> cleanCookie() {
        String domain = ZenTokenKit.getDomain();
        List<Cookie> cookieList = new ArrayList<Cookie>();
        for (String key : cookieKeys) {
            // Each cookie repeats a name used by cookies(), with an empty value and max age 1; its
            // domain comes from getDomain, which is null outside cloud mode.
            Cookie current = new Cookie();
            current.maxAge(1L);
            current.name(key);
            current.value("");
            current.domain(domain);
            current.httpOnly(false);
            cookieList.add(current);
        }
		return cookieList;
	}

    /**
     * 生成用户信息
     *
     * @param user
     * @return
     */
    public static Map<String, Object> profile(ZenUser user, String siteId) {
        Map<String, Object> profile = new HashMap<String, Object>();
        profile.put("uid", user.getUid());
        profile.put("ukey", user.getUkey());
        profile.put("nick", user.getNick());
        // Without a siteId the user's general tag is used; with one, the site-specific tag is used
        // and siteId is added.
        if (siteId == null) {
            profile.put("tag", user.getTag());
        } else {
            profile.put("tag", user.getTag(siteId));
            profile.put("siteId", siteId);
        }
        return profile;
    }

    /**
     * 生成用户信息
     *
     * @param user
     * @return
     */
    public static Map<String, Object> profile(ZenUser user) {
        String siteId = null;
        // A site id is used only for cloud apps whose current WebContext has a site.
        if (ZenEnvironment.isCloudApp() && WebContext.get().getZenSite() != null) {
            siteId = WebContext.get().getZenSite().getId();
        }
        return profile(user, siteId);
    }

    /**
     * 输出所有的用户相关cookie
     *
     * @param user
     * @return
     */
    public static List<Cookie> cookies(ZenUser user) {
        Request request = WebContext.get().getRequest();
        // These cookies are scoped to the raw Host header, unlike cleanCookie, which uses
        // getDomain.
        String domain = request.header("Host");
        List<Cookie> cookieList = new ArrayList<Cookie>();

        Cookie uid = new Cookie();
        uid.maxAge(loginTime);
        uid.name("Uid");
        uid.value(user.getUid());
        uid.httpOnly(false);
        uid.domain(domain);
        cookieList.add(uid);

        Cookie ukeyCookie = new Cookie();
        ukeyCookie.maxAge(loginTime);
        ukeyCookie.name("Ukey");
        ukeyCookie.value(user.getUkey());
        ukeyCookie.httpOnly(false);
        ukeyCookie.domain(domain);
        cookieList.add(ukeyCookie);

        Cookie zenUser = new Cookie();
        zenUser.maxAge(loginTime);
        zenUser.name("zenUser");
        // The zenUser cookie holds the profile map as JSON.
        zenUser.value(GsonKit.stringify(profile(user)));
        zenUser.httpOnly(false);
        zenUser.domain(domain);
        cookieList.add(zenUser);
        return cookieList;
    }

    /**
     * 重新生成token并设置用户id
     *
     * @param uid
     * @return
     */
    public static String set(String uid) {
        // A fresh objectId becomes the token id and is returned to the caller.
        String id = StringKit.objectId();
        set(id, uid);
        return id;
    }

    /**
     * 设置token
     *
     * @param tokenId
     * @param uid
     */
    public static void set(String tokenId, String uid) {
        tokenId = prefix + tokenId;
        ZenCache.set(tokenId, uid, tokenTime);
    }

    private static String getDomain() {
        Request request = WebContext.get().getRequest();
        String domain = Strings.nullToEmpty(request.header("Host"));
        // Non-cloud apps get null.
        if (!ZenEnvironment.isCloudApp()) return null;
        int start = domain.indexOf(splitDot);
        // The first label is stripped only when the host has two or more dots: "a.b.com" becomes
        // "b.com", "b.com" stays as it is, and any port stays attached.
        if (start != domain.lastIndexOf(splitDot)) {
            domain = domain.substring(start + 1);
        }
        return domain;
    }
}
