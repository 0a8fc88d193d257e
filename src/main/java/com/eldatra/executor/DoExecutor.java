/*
 * Dispatches a uri of the form controller/action to a method of a registered controller found by
 * reflection. It checks the method's MethodType against the request method, then the controller's
 * AccessRole against the user. It then fills arguments by parameter type and invokes the method,
 * turning exceptions thrown by the action into error results.
 */
package com.eldatra.executor;

import com.blade.mvc.http.Request;
import com.blade.mvc.http.Response;
import com.eldatra.ZenData;
import com.eldatra.ZenResult;
import com.eldatra.annotation.AccessRole;
import com.eldatra.annotation.MethodType;
import com.eldatra.controller.Zeto;
import com.eldatra.domain.ZenMethod;
import com.eldatra.domain.ZenRole;
import com.eldatra.domain.ZenUser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * 执行控制器动作：uri 为 控制器/动作
 */
public class DoExecutor {

	/**
	 * Controllers are keyed by the first uri segment; only zeto is registered, in the constructor.
	 */
	private final Map<String, Object> controllers = new HashMap<>();

	public DoExecutor() {
		controllers.put("zeto", new Zeto());
	}

	public ZenResult execute(Request request, Response response, String uri, ZenData ctx, ZenUser user) {
		String[] names = uri.split("/");
		// Exactly two segments are required: zeto/current passes, while zeto or zeto/a/b find no
		// controller.
		Object controller = names.length == 2 ? controllers.get(names[0]) : null;
		Method action = null;
		if (controller != null) {
			for (Method method : controller.getClass().getDeclaredMethods()) {
				// Matching is by name only, so with several methods of that name the last one in
				// the getDeclaredMethods array is used.
				if (method.getName().equals(names[1])) {
					action = method;
				}
			}
		}
		if (action == null) {
			return ZenResult.fail("接口不存在");
		}
		MethodType methodType = action.getAnnotation(MethodType.class);
		if (methodType != null && methodType.value() != ZenMethod.ALL && !methodType.value().getValue().equals(request.method())) {
			return ZenResult.fail("请求方法不支持");
		}
		AccessRole accessRole = controller.getClass().getAnnotation(AccessRole.class);
		// Without AccessRole, or with any role but ANONYMITY, the action needs a logged-in user.
		if ((accessRole == null || accessRole.value() != ZenRole.ANONYMITY) && user == null) {
			return ZenResult.noLogin();
		}
		Class<?>[] types = action.getParameterTypes();
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			// Only ZenData and ZenUser parameters are supplied; every other parameter receives
			// null.
			args[i] = types[i] == ZenData.class ? ctx : types[i] == ZenUser.class ? user : null;
		}
		try {
			return (ZenResult) action.invoke(controller, args);
		} catch (InvocationTargetException e) {
			// The action's own exception is unwrapped from InvocationTargetException, while an
			// Error cause keeps the wrapper.
			return ZenResult.error(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
		} catch (IllegalAccessException e) {
			return ZenResult.error(e);
		}
	}
}
