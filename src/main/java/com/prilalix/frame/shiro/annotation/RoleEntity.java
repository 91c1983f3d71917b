package com.prilalix.frame.shiro.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 角色实体注解
 * <p>
 * 标注这个字段是角色,这个字段里面的权限将会自动分发
 *
 * @description =====角色实体注解=====
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RoleEntity {

    /**
     * 显示名称,可空,如果不填将使用字段title
     */
    String value() default "";

    /**
     * 需要的权限
     */
    String[] permission() default {};

}
