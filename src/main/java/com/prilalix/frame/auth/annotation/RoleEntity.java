package com.prilalix.frame.auth.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Description: 角色实体注解 </p >
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RoleEntity {

    /**
     * 描述
     *
     * @return
     */
    String value() default "";

    /**
     * 包含的操作
     *
     * @return
     */
    String[] permission() default {};

}
