/*
 * Read by DoExecutor at runtime on a controller class; only ANONYMITY admits requests without a
 * logged-in user.
 */
package com.eldatra.annotation;

import com.eldatra.domain.ZenRole;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 控制器的访问角色
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AccessRole {
	ZenRole value();
}
