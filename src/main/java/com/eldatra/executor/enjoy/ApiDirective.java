/*
 * Template directive that calls the storage engine while rendering, with the current request's
 * parameters and cookie user, and stores the result data in a template variable.
 */
package com.eldatra.executor.enjoy;

import com.blade.mvc.WebContext;
import com.blade.mvc.http.Request;
import com.eldatra.Zen;
import com.eldatra.ZenResult;
import com.eldatra.util.RequestUtil;
import com.jfinal.template.Directive;
import com.jfinal.template.Env;
import com.jfinal.template.expr.ast.Expr;
import com.jfinal.template.expr.ast.Id;
import com.jfinal.template.io.Writer;
import com.jfinal.template.stat.Scope;

/**
 * #datasource(uri, var)：以请求参数和用户调用数据接口，结果数据放入变量
 */
public class ApiDirective extends Directive {

	@Override
	public void exec(Env env, Scope scope, Writer writer) {
		Request request = WebContext.get().getRequest();
		String uri = exprList.getExpr(0).eval(scope).toString();
		ZenResult result = Zen.getStorageEngine().execute(uri, request.parameters(), RequestUtil.getUser(request));
		Expr var = exprList.getExpr(1);
		// A bare identifier names the variable directly, as in #datasource("items/list", rows);
		// any other expression is evaluated and its text used as the name.
		scope.set(var instanceof Id ? ((Id) var).getId() : var.eval(scope).toString(), result.getData());
	}
}
