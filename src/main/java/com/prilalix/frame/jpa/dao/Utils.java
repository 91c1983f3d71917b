/*
 * Caches, per class, the type arguments that class binds to BaseDao.
 */
package com.prilalix.frame.jpa.dao;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.springframework.core.GenericTypeResolver;

/**
 * 缓存各Dao相对BaseDao解析出的泛型参数
 */
class Utils {
    /**
     * Weak keys let DAO classes be unloaded. The synchronized wrapper makes computeIfAbsent atomic
     * across threads.
     */
    private static final Map<Class<?>, Class<?>[]> cache = Collections.synchronizedMap(new WeakHashMap<>());

    static Class<?>[] resolveTypeArguments(Class<?> clazz) {
        // A null result is not stored, so an unresolvable class is resolved again on every call.
        return cache.computeIfAbsent(clazz, it -> GenericTypeResolver.resolveTypeArguments(it, BaseDao.class));
    }
}
