/*
 * Writes a config value that ConfigKit finds by a single name or by group and key, and writes
 * nothing when the lookup gives null.
 */
package com.eldatra.executor.enjoy;

import com.eldatra.kit.ConfigKit;
import com.jfinal.template.Directive;
import com.jfinal.template.Env;
import com.jfinal.template.io.Writer;
import com.jfinal.template.stat.Scope;

/**
 * #config(name) 或 #config(group, key)
 */
public class ConfigDirective extends Directive {

	@Override
	public void exec(Env env, Scope scope, Writer writer) {
		Object[] values = exprList.evalExprList(scope);
		// Two or more arguments select the group form, and any arguments after the second are
		// ignored.
		String value = values.length > 1 ? ConfigKit.get(values[0].toString(), values[1].toString())
				: ConfigKit.get(values[0].toString());
		if (value != null) {
			write(writer, value);
		}
	}
}
