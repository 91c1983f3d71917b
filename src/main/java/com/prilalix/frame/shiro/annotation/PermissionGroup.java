/*
 * Marks a class as a permission group; being meta-annotated with @Component, any class carrying it
 * is also picked up by Spring component scanning as a bean.
 */
package com.prilalix.frame.shiro.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.stereotype.Component;

/**
 * 权限组注解,否则不会被系统扫描到
 * <p>
 * value为@Component里面的值
 *
 * @description =====权限组注解=====
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface PermissionGroup {
    // Required, with no default; through @AliasFor this value also becomes the class's @Component
    // bean name.
    @AliasFor(annotation = Component.class)
    String value();
}
