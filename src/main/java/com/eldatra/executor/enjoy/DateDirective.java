/*
 * Formats a Date or a millisecond count, and an optional second argument overrides the pattern
 * that subclasses may supply.
 */
package com.eldatra.executor.enjoy;

import com.jfinal.template.Directive;
import com.jfinal.template.Env;
import com.jfinal.template.io.Writer;
import com.jfinal.template.stat.Scope;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * #date(value) 或 #date(value, pattern)：Date 或毫秒数
 */
public class DateDirective extends Directive {

	protected String pattern() {
		return "yyyy-MM-dd HH:mm:ss";
	}

	@Override
	public void exec(Env env, Scope scope, Writer writer) {
		Object[] values = exprList.evalExprList(scope);
		// A null value writes nothing.
		if (values[0] == null) {
			return;
		}
		// Any non-Date value must be a Number; 0 gives the epoch start in the default time zone.
		Date date = values[0] instanceof Date ? (Date) values[0] : new Date(((Number) values[0]).longValue());
		// A new SimpleDateFormat for each call keeps calls from sharing one formatter.
		write(writer, new SimpleDateFormat(values.length > 1 ? values[1].toString() : pattern()).format(date));
	}
}
