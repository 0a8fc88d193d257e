/*
 * Keeps string values in one process-wide concurrent map, each stored with an absolute expiry time
 * in milliseconds, and each value can be read at most once.
 */
package com.eldatra;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存缓存
 */
public class ZenCache {

	private static final Map<String, Object[]> cache = new ConcurrentHashMap<>();

	public static void init() {
		cache.clear();
	}

	/**
	 * @param seconds 有效秒数
	 */
	public static void set(String key, String value, int seconds) {
		// Example: seconds 60 stores now plus 60000; the 1000L keeps the product in long
		// arithmetic.
		cache.put(key, new Object[]{value, System.currentTimeMillis() + seconds * 1000L});
	}

	/**
	 * 取一次即删除，过期为null
	 */
	public static String getWithClean(String key) {
		// Removing before the expiry check means an expired entry is dropped by the read too.
		Object[] entry = cache.remove(key);
		if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
			return null;
		}
		return (String) entry[0];
	}
}
