/*
 * Runtime-retained method annotation that carries the property names used for default ascending
 * order.
 */
package com.prilalix.frame.jpa.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 默认升序排序
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface DefaultAsc {

    /**
     * Required property names, since no default is declared.
     */
    String[] value();
}
