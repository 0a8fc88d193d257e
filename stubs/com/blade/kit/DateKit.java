package com.blade.kit;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Stand-in for the web kit's date helper.
 */
public class DateKit {

	/** The current time in GMT, as HTTP dates are written. */
	public static String gmtDate() {
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
	}
}
