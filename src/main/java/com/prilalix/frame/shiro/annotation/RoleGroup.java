/*
 * Marks a class as a role group; the @Component meta-annotation means component scanning also
 * registers each such class as a Spring bean.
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
 * 角色组注解,否则不会被系统扫描到
 * <p>
 * value为@Component里面的值
 *
 * @description =====角色组注解=====
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface RoleGroup {
    // Required; @AliasFor makes this value the class's @Component bean name as well.
    @AliasFor(annotation = Component.class)
    String value();
}
