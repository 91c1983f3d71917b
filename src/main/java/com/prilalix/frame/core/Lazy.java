/*
 * Computes a non-null value once through a supplier and caches it. Double-checked locking makes
 * concurrent first callers share a single load. A null loader or a null result is rejected with
 * FrameException.
 */
package com.prilalix.frame.core;

import java.util.function.Supplier;

import javax.validation.constraints.NotNull;

public interface Lazy<T> {
    @NotNull
    T get();

    boolean isLoad();

    static <T> Lazy<T> of(Supplier<T> loader) {
        return new SynchronizedLazyImpl<>(loader);
    }

    class SynchronizedLazyImpl<T> implements Lazy<T> {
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
            // Reads the volatile field only once, so the fast path after loading takes no lock.
            T v = value;
            if (v != null) {
                return v;
            }
            synchronized (this) {
                // Checks again under the lock, because another thread may have finished loading
                // while this one waited.
                v = value;
                if (v != null) {
                    return v;
                }
                v = loader.get();
                if (v == null) {
                    throw new FrameException("懒加载失败。");
                }
                // The loader is released only after a successful load; if it throws or returns
                // null, it stays in place and the next get retries.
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
