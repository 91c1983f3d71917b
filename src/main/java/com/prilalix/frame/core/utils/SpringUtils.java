/*
 * Keeps the application context in a static field so that code outside the container can look up
 * beans, either immediately or on first use.
 */
package com.prilalix.frame.core.utils;

import org.springframework.context.ApplicationContext;

/**
 * 静态持有spring容器，供非bean代码获取bean
 */
public class SpringUtils {
    private static ApplicationContext applicationContext;

    public static void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    public static <T> T getBean(Class<T> clazz) {
        // Throws a NullPointerException if called before setApplicationContext has run.
        return applicationContext.getBean(clazz);
    }

    /**
     * 首次使用时才获取bean
     */
    public static <T> Lazy<T> getLazyBean(Class<T> clazz) {
        return Lazy.of(() -> getBean(clazz));
    }
}
