/*
 * Marks a class as a permission group and, through the Component meta-annotation, makes Spring
 * component scanning register it as a bean.
 */
package com.prilalix.frame.auth.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.stereotype.Component;

/**
 * <p>Description: 权限分组注解 </p >
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface PermissionGroup {

    /**
     * The group name doubles as the Spring bean name, so two groups with the same value collide as
     * bean names.
     */
    @AliasFor(annotation = Component.class)
    String value();

}
