/*
 * Builds the response object that handlers return: an error flag, a message, an integer action
 * code from ZenAction, optional cookies and a map of payload entries. Static factories such as
 * success, fail, redirect, noLogin and error pick the action and the flag, chained setters fill
 * the map, and toJSON renders a message/data/action envelope. parse turns such JSON back into an
 * instance, and the typed getters read the payload back out.
 */
package com.eldatra;

import com.blade.kit.GsonKit;
import com.blade.mvc.WebContext;
import com.blade.mvc.http.Cookie;
import com.eldatra.domain.ZenAction;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZenResult {

    private static final Logger log = LoggerFactory.getLogger(ZenResult.class);

    private boolean isError = false;

    private String message = "";

    private Boolean isClean = false;

    /**
     * Defaults to the SUCCESS code, so success() needs no explicit setAction.
     */
    private int action = ZenAction.SUCCESS.getValue();

    private List<Cookie> cookies;

    private static final String DATA_KEY = "data";

    private static final String METHOD = "POST";

    /**
     * Payload entries; a lone "data" entry is unwrapped by getData and toJSON, while extra entries
     * such as uri, profile, total or list keep the map shape.
     */
    private Map<String, Object> map = new HashMap<String, Object>();

    public static ZenResult success() {
        return new ZenResult();
    }

    public static ZenResult success(String message) {
        return success().setAction(ZenAction.SUCCESS).setMessage(message);
    }

    public static ZenResult success(String message, ZenAction action) {
        return success().setAction(action).setMessage(message);
    }

    public boolean isEmpty() {
        // Any error counts as empty, so getData, getList and getMap return null for failures even
        // when data was set.
        if (map == null || map.size() == 0 || isError) return true;
        return false;
    }

    public ZenResult emptyArray() {
        return this.setData(new ArrayList());
    }

    public boolean isSuccess() {
        return !isError;
    }

    public static ZenResult fail() {
        // fail() keeps the SUCCESS action code and only raises the error flag; fail(message) also
        // switches the action to FAIL.
        return success().hasError(true);
    }

    public static ZenResult fail(String message) {
        return fail().setAction(ZenAction.FAIL).setMessage(message);
    }

    public static ZenResult noLogin() {
        String redirectURL = ZenEnvironment.getLoginURL();
        // When a login URL is configured it goes in as data; otherwise the result carries only the
        // GOLOGIN action.
        if (redirectURL != null) {
            return ZenResult.success().setAction(ZenAction.GOLOGIN).setData(redirectURL);
        }
        return ZenResult.success().setAction(ZenAction.GOLOGIN);
    }

    public static ZenResult redirect(String uri) {
        // POST requests get a JUMP action with the uri in the payload; other methods get REDIRECT
        // with the uri as the message.
        if (WebContext.get().getRequest().method().equals(METHOD)) {
            return ZenResult.success().setAction(ZenAction.JUMP).put("uri", uri);
        }
        return ZenResult.success().setAction(ZenAction.REDIRECT).setMessage(uri);
    }

    public static ZenResult jsRedirect(String uri) {
        return ZenResult.success().setAction(ZenAction.GOTO).setMessage(uri);
    }

    public static ZenResult noPermision() {
        return ZenResult.fail().setAction(ZenAction.NOPERMISSION);
    }

    public List<Cookie> getCookies() {
        return cookies;
    }

    public ZenResult setCookies(List<Cookie> cookies) {
        this.cookies = cookies;
        return this;
    }

    public ZenResult addCookie(Cookie cookie) {
        // The cookie list is created lazily, so getCookies stays null until a cookie is added or a
        // list is set.
        if (this.cookies == null)
            this.cookies = new ArrayList<Cookie>();
        this.cookies.add(cookie);
        return this;
    }

    public static ZenResult login(Map<String, Object> profile) {
        return ZenResult.success().setAction(ZenAction.JUMP).put("profile", profile);
    }

    public static ZenResult login(String uri, Map<String, Object> profile) {
        return ZenResult.success().setAction(ZenAction.JUMP).put("uri", uri).put("profile", profile);
    }

    public ZenResult refresh() {
        return setAction(ZenAction.REFRESH);
    }

    public ZenResult hasError(boolean isError) {
        this.isError = isError;
        return this;
    }

    /**
     * 将OS的json转换成ZenResult
     *
     * @param content
     * @return
     */
    public static ZenResult parse(String content) {
        ZenResult result = new ZenResult();
        Map<String, Object> data = GsonKit.parseMap(content);
        result.setData(data.get(DATA_KEY));
        // The mere presence of a hasError key marks the result as failed, whatever its value.
        if (data.containsKey("hasError")) {
            result.hasError(true);
        }
        if (data.containsKey("message")) {
            result.setMessage(data.get("message").toString());
        }
        // The action is cast to Integer and stored unchanged, so a missing key leaves action null.
        Integer action = (Integer) data.get("action");
        result.setAction(action);
        return result;
    }

    public String getMessage() {
        return message;
    }

    public ZenResult setMessage(String message) {
        this.message = message;
        return this;
    }

    public ZenResult setData(Object data) {
        return put(DATA_KEY, data);
    }

    /**
     * isClean makes toJSON emit the raw toString of data without any envelope.
     */
    public ZenResult setData(Object data, Boolean isClean) {
        this.isClean = isClean;
        return setData(data);
    }

    /**
     * Replaces the whole payload map instead of storing under "data"; Java picks this overload
     * whenever the static argument type is Map<String, Object>, while parse passes an Object and
     * so lands on setData(Object).
     */
    public ZenResult setData(Map<String, Object> data) {
        this.map = data;
        return this;
    }

    public Object getData() {
        if (isEmpty()) return null;
        // A "data" entry wins when present; otherwise the whole map is returned, e.g. after
        // setTotal and setList.
        if (map.containsKey(DATA_KEY)) {
            return map.get(DATA_KEY);
        }
        return map;
    }

    public List<Object> getList() {
        if (isEmpty()) return null;
        return (List<Object>) getData();
    }

    /**
     * 获取列表中的某字段内容
     *
     * @param key {{String}} 字段名称
     * @return
     */
    public String[] getIds(String key) {
        // Collects the value of key from each row as text; returns null when the result is empty
        // or failed.
        List<Map<String, Object>> data = getListWidthMap();
        if (data == null) return null;
        String[] result = new String[data.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = data.get(i).get(key).toString();
        }
        return result;
    }

    public List<Map<String, Object>> getListWidthMap() {
        if (isEmpty()) return null;
        return (List<Map<String, Object>>) getData();
    }

    public Map<String, Object> getMap() {
        if (isEmpty()) return null;
        return (Map<String, Object>) getData();
    }

    public Integer getAction() {
        return action;
    }

    public ZenResult setAction(Integer action) {
        this.action = action;
        return this;
    }

    public ZenResult setAction(ZenAction action) {
        this.action = action.getValue();
        return this;
    }

    public ZenResult put(String key, Object data) {
        map.put(key, data);
        return this;
    }

    public ZenResult setTotal(long number) {
        return put("total", number);
    }

    public <T> ZenResult setList(List<T> data) {
        return put("list", data);
    }

    public String toJSON() {
        if (isClean) {
            return map.get(DATA_KEY).toString();
        }
        String gsonData = null;
        // A failed result still shows its data when "data" is the only entry, as error(msg) relies
        // on; with more entries or an empty map, data renders as null. Example:
        // setData(list).setTotal(5) renders data as the map holding both data and total.
        if (map.size() == 1 && map.containsKey(DATA_KEY)) {
            gsonData = GsonKit.stringify(map.get(DATA_KEY));
        } else if (!isEmpty()) {
            gsonData = GsonKit.stringify(map);
        }
        // The message goes through GsonKit.stringify so it appears as a quoted JSON string; the
        // hasError key is written only for failures.
        if (isError) {
            return String.format("{\"hasError\":true,\"message\":%s,\"data\":%s,\"action\":%d}", GsonKit.stringify(message), gsonData, action);
        } else {
            return String.format("{\"message\":%s,\"data\":%s,\"action\":%d}", GsonKit.stringify(message), gsonData, action);
        }
    }

    public String get(String key) {
        Object data = getObject(key);
        if (data == null) return null;
        return data.toString();
    }

    public Object getObject(String key) {
        return map.get(key);
    }

    public int getInt() {
        return getInt(DATA_KEY);
    }

    public int getInt(String key) {
        // Accepts String, Long or Integer payloads; a missing value gives 0.
        Object data = getObject(key);
        if (data == null) return 0;
        if (data instanceof String) {
            return Integer.parseInt(data.toString());
        } else if(data instanceof Long){
            return ((Long) data).intValue();
        } else {
            return (Integer) data;
        }
    }

    public long getLong() {
        return getLong(DATA_KEY);
    }

    public long getLong(String key) {
        Object data = getObject(key);
        if (data == null) return 0;
        return (long) data;
    }

    public static ZenResult error(String msg) {
        log.error("输出异常: {}", msg);
        // The message is logged and also placed in the result as data, with the FATAL action.
        return ZenResult.success().hasError(true).setData(msg).setAction(ZenAction.FATAL);
    }

    /**
     * 处理系统异常
     *
     * @return
     */
    public static ZenResult error(String msg, Exception e) {
        ZenResult result = new ZenResult();
        result.hasError(true).setAction(ZenAction.FATAL);
        log.error("输出异常", e);
        // Online results expose only the exception message; other environments return the full
        // stack trace, prefixed with msg when one is given.
        if (ZenEnvironment.isOnline()) {
            result.setData(e.getMessage());
        } else {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            try {
                //将出错的栈信息输出到printWriter中
                e.printStackTrace(pw);
                //输出错误信息
                String content = sw.toString();
                if (msg != null) {
                    //附带错误信息
                    content = msg + "\\n" + content;
                }
                result.setData(content);
            } finally {
                pw.close();
            }
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 处理系统异常
     *
     * @param e
     * @return
     */
    public static ZenResult error(Exception e) {
        return error(null, e);
    }
}
