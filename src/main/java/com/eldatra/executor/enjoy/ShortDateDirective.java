/*
 * Formats like DateDirective with a date-only default; a pattern argument still wins.
 */
package com.eldatra.executor.enjoy;

/**
 * #shortdate(value)：yyyy-MM-dd
 */
public class ShortDateDirective extends DateDirective {

	@Override
	protected String pattern() {
		return "yyyy-MM-dd";
	}
}
