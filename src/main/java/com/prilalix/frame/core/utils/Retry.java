/*
 * Runs a list of suppliers in order and returns the first result obtained without an exception.
 * Between failed attempts it sleeps, multiplying the delay each time. When every attempt fails,
 * the last exception goes to the first registered handler whose class matches. If no handler
 * matches, the exception is rethrown, with checked ones wrapped in UndeclaredThrowableException.
 */
package com.prilalix.frame.core.utils;

import java.lang.reflect.UndeclaredThrowableException;
import java.time.Duration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * @DescriptionE: 重试
 */
public class Retry<T> {
    @FunctionalInterface
    public interface Supplier<T> {
        T invoke() throws Throwable;
    }
    @FunctionalInterface
    public interface ExceptionHandler<T, E extends Throwable> {
        T handle(E e) throws Throwable;
    }

    /**
     * One entry per attempt: then(3, s) adds the same supplier three times.
     */
    private List<Supplier<T>> processList;
    /**
     * Insertion order is kept, so the first registered class that matches wins over any later,
     * more specific one.
     */
    private Map<Class<? extends Throwable>, ExceptionHandler<T, ? extends Throwable>> hanlders;

    private Duration delay = Duration.ZERO;
    private double delayMultiplier = 1;

    public Retry() {
        processList = new LinkedList<>();
        hanlders = new LinkedHashMap<>();
    }
    public Retry(Duration delay, double delayMultiplier) {
        this();
        this.delay = delay;
        this.delayMultiplier = delayMultiplier;
    }

    public Retry<T> interval(Duration delay, double delayMultiplier) {
        this.delay = delay;
        this.delayMultiplier = delayMultiplier;
        return this;
    }
    public Retry<T> then(Supplier<T> supplier) {
        return then(1, supplier);
    }
    public Retry<T> then(int count, Supplier<T> supplier) {
        for (int i = 0; i < count; i++) {
            processList.add(supplier);
        }
        return this;
    }
    public <E extends Throwable> Retry<T> error(Class<E> exceptionClass, ExceptionHandler<T, E> handler) {
        hanlders.put(exceptionClass, handler);
        return this;
    }

    public T run() {
        Throwable throwable = null;
        // Sub-millisecond parts of the delay are truncated, so a delay under 1 ms means no
        // sleeping at all.
        long millis = delay.toMillis();
        Iterator<Supplier<T>> iterator = processList.iterator();

        while (iterator.hasNext()) {
            Supplier<T> it = iterator.next();
            try {
                return it.invoke();
            } catch (Throwable e) {
                throwable = e;
                // No sleep follows the final attempt.
                if (iterator.hasNext() && millis > 0) {
                    Threads.sleep(millis);
                    // The long is multiplied by a double and truncated, e.g. 100 ms with 1.5 gives
                    // 150, then 225.
                    millis *= delayMultiplier;
                }
            }
        }

        // Reached only when no supplier was added, giving null.
        if (throwable == null) {
            return null;
        }

        return handleException(throwable);
    }

    @SuppressWarnings("unchecked")
    private T handleException(Throwable throwable) {
        // An exception thrown by a handler replaces the original and is rethrown below.
        if (!hanlders.isEmpty()) {try {
            for (Map.Entry<Class<? extends Throwable>, ExceptionHandler<T, ? extends Throwable>> entry : hanlders.entrySet()) {
                Class<? extends Throwable> exceptionClass = entry.getKey();
                if (exceptionClass.isInstance(throwable)) {
                    ExceptionHandler<T, Throwable> value = (ExceptionHandler<T, Throwable>)entry.getValue();
                    return value.handle(throwable);
                }
            }
        } catch (Throwable e) {
            throwable = e;
        }}
        if (throwable instanceof RuntimeException) {
            throw (RuntimeException)throwable;
        }
        // Checked exceptions are wrapped, because run declares none.
        throw new UndeclaredThrowableException(throwable);
    }
}
