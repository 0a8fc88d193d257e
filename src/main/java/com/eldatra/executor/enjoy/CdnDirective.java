/*
 * Writes the cdn setting followed by the evaluated argument, with no separator added: cdn //static
 * and /a.js give //static/a.js.
 */
package com.eldatra.executor.enjoy;

import com.eldatra.ZenEnvironment;
import com.jfinal.template.Directive;
import com.jfinal.template.Env;
import com.jfinal.template.io.Writer;
import com.jfinal.template.stat.Scope;

/**
 * #cdn(path)：cdn 设置加路径
 */
public class CdnDirective extends Directive {

	@Override
	public void exec(Env env, Scope scope, Writer writer) {
		write(writer, ZenEnvironment.get("cdn") + exprList.eval(scope));
	}
}
