/*
 * Runtime-retained marker for fields, so each marked field's required value can be read through
 * reflection while the program runs.
 */
package com.prilalix.frame.shiro.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 权限操作注解,标记这是一个普通的权限
 * <p>
 * 并且会被的权限扫描
 *
 * @description =====权限操作注解=====
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface PermissionOperation {
    // Has no default, so every marked field must state it.
    String value();
}
