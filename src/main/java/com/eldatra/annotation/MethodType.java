/*
 * Read by DoExecutor at runtime on an action method; any value but ALL must equal the request
 * method name exactly.
 */
package com.eldatra.annotation;

import com.eldatra.domain.ZenMethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 动作允许的请求方法
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MethodType {
	ZenMethod value();
}
