package com.blade.kit;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * Stand-in for the web kit's string helper.
 */
public class StringKit {

	/** The extension of the path's last segment, or null when it has none. */
	public static String fileExt(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? null : name.substring(dot + 1);
	}

	public static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A new unique id of 32 hex characters. */
	public static String objectId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
