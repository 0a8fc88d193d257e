/*
 * Writes a stylesheet link for a name ending in .css, or a script tag for any other name, pointing
 * at lib under the cdn setting.
 */
package com.eldatra.executor.enjoy;

import com.eldatra.ZenEnvironment;
import com.jfinal.template.Directive;
import com.jfinal.template.Env;
import com.jfinal.template.io.Writer;
import com.jfinal.template.stat.Scope;

/**
 * #lib(name)：cdn 下 lib 目录的脚本或样式
 */
public class LibDirective extends Directive {

	@Override
	public void exec(Env env, Scope scope, Writer writer) {
		String name = String.valueOf(exprList.eval(scope));
		String url = ZenEnvironment.get("cdn") + "/lib/" + name;
		// Example: jquery.js gives a script tag with src cdn/lib/jquery.js; the suffix check is
		// case-sensitive, so .CSS gets a script tag.
		if (name.endsWith(".css")) {
			write(writer, "<link rel=\"stylesheet\" href=\"" + url + "\">");
		} else {
			write(writer, "<script src=\"" + url + "\"></script>");
		}
	}
}
