/*
 * Reads a named field from any object by reflection, searching superclasses and lifting access
 * checks.
 */
package com.prilalix.frame.core.utils;

import java.lang.reflect.Field;

import org.springframework.util.ReflectionUtils;

/**
 * 反射工具
 */
public class BeanUtils {

    /**
     * 读取对象(含父类)声明的属性值，无论其访问级别
     */
    public static Object getField(Object target, String name) {
        Field field = ReflectionUtils.findField(target.getClass(), name);
        // A missing field raises an IllegalArgumentException naming the class and the field,
        // rather than returning null.
        if (field == null) {
            throw new IllegalArgumentException(String.format("[%s]中未找到属性%s", target.getClass(), name));
        }
        ReflectionUtils.makeAccessible(field);
        return ReflectionUtils.getField(field, target);
    }
}
