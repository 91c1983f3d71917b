/*
 * Marks a method whose repeat calls by the same user are refused for value() seconds, default 5,
 * by an around-advice reading it at runtime.
 */
package com.prilalix.frame.filter.server;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface ApiLock {
    /**
     * 时间限制
     */
    int value() default 5;
}
