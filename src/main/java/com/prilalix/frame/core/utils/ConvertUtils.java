/*
 * Static helpers that forward type conversion to the Spring ConversionService.
 */
package com.prilalix.frame.core.utils;

import org.springframework.core.convert.ConversionService;

/**
 * @Description: 类型转换工具
 */
public class ConvertUtils {

    /**
     * The service is reached through a Lazy holder, so it is not fetched when the class loads.
     */
    private static final Lazy<ConversionService> lazy = SpringUtils.getLazyBean(ConversionService.class);

    public static <T> T convert(Object source, Class<T> targetClass) {
        return lazy.get().convert(source, targetClass);
    }

    public static boolean canConvert(Class<?> sourceClass, Class<?> targetClass) {
        return lazy.get().canConvert(sourceClass, targetClass);
    }
}
