/*
 * Defines a holder that computes a value once, on first request, and caches it. The default
 * implementation is thread-safe and rejects a null result.
 */
package com.prilalix.frame.core.utils;

import com.prilalix.frame.core.exception.FrameException;

import java.util.function.Supplier;

import javax.validation.constraints.NotNull;

/**
 * @Description: 懒加载容器接口
 */
public interface Lazy<T> {

    /**
     * 获取值 (没有则加载)
     *
     * @return
     */
    @NotNull
    T get();

    /**
     * 是否已经加载
     *
     * @return
     */
    boolean isLoad();

    /**
     * 构造懒加载器
     *
     * @param loader
     * @param <T>
     * @return
     */
    static <T> Lazy<T> of(Supplier<T> loader) {
        return new SynchronizedLazyImpl<>(loader);
    }

    /**
     * Uses double-checked locking, and a null value doubles as the "not loaded" marker.
     */
    class SynchronizedLazyImpl<T> implements Lazy<T> {

        /**
         * Volatile makes the value written under the lock visible to threads that read it on the
         * unlocked fast path.
         */
        private volatile T value;

        private Supplier<T> loader;

        public SynchronizedLazyImpl(Supplier<T> loader) {
            if (loader == null) {
                throw new FrameException("必须提供加载器");
            }
            this.loader = loader;
        }

        @Override
        @NotNull
        public T get() {
            // Reads the field once into a local, so the null check and the return use the same
            // value.
            T v = value;
            if (v != null) {
                return v;
            }
            synchronized (this) {
                // Checked again inside the lock, because another thread may have loaded the value
                // while this one waited.
                v = value;
                if (v != null) {
                    return v;
                }
                v = loader.get();
                // A null result cannot be cached because null means "not loaded". The call throws
                // instead, and the next get runs the loader again.
                if (v == null) {
                    throw new FrameException("懒加载失败。");
                }
                // The loader is dropped after success so anything it captured can be released.
                loader = null;
                value = v;
                return v;
            }
        }

        @Override
        public boolean isLoad() {
            return value != null;
        }
    }
}
