package org.xx.armory.security;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 需要用户拥有指定的权限才可访问的操作。<br />
 * 默认为所有用户都可访问。
 */
@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Perm {
	/**
	 * 当前服务项要求的权限。<br />
	 * 不填或填0则为所有用户都可以执行的服务项。
	 */
	int value() default 0;
}
