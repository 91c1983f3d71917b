/*
 * The no-result form of the retry helper: it runs processes in order and stops after the first one
 * that completes without throwing. The delay, doubling rules and handler lookup are the same as in
 * the value-returning version. When every attempt fails, the last exception goes to the first
 * registered matching handler. If that handler returns normally, run completes silently; otherwise
 * the exception escapes, with checked ones wrapped.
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
public class RetryNothing {
    @FunctionalInterface
    public interface Process {
        void call() throws Throwable;
    }
    @FunctionalInterface
    public interface ExceptionHandler<E extends Throwable> {
        void handle(E e) throws Throwable;
    }

    /**
     * Each then(count, p) call appends p count times, so the list length is the total number of
     * attempts.
     */
    private List<Process> processList;
    /**
     * A LinkedHashMap, so handlers are tried in the order they were registered.
     */
    private Map<Class<? extends Throwable>, ExceptionHandler<? extends Throwable>> hanlders;

    private Duration delay = Duration.ZERO;
    private double delayMultiplier = 1;

    public RetryNothing() {
        processList = new LinkedList<>();
        hanlders = new LinkedHashMap<>();
    }
    public RetryNothing(Duration delay, double delayMultiplier) {
        this();
        this.delay = delay;
        this.delayMultiplier = delayMultiplier;
    }

    public RetryNothing interval(Duration delay, double delayMultiplier) {
        this.delay = delay;
        this.delayMultiplier = delayMultiplier;
        return this;
    }
    public RetryNothing then(Process process) {
        return then(1, process);
    }
    public RetryNothing then(int count, Process process) {
        for (int i = 0; i < count; i++) {
            processList.add(process);
        }
        return this;
    }
    public <E extends Throwable> RetryNothing error(Class<E> exceptionClass, ExceptionHandler<E> handler) {
        hanlders.put(exceptionClass, handler);
        return this;
    }

    public void run() {
        Throwable throwable = null;
        // Truncated to whole milliseconds, and a zero delay skips all sleeps.
        long millis = delay.toMillis();
        Iterator<Process> iterator = processList.iterator();

        while (iterator.hasNext()) {
            Process it = iterator.next();
            try {
                it.call();
                return;
            } catch (Throwable e) {
                throwable = e;
                // The delay is skipped after the last attempt, so a failed run never ends with a
                // pointless wait.
                if (iterator.hasNext() && millis > 0) {
                    Threads.sleep(millis);
                    // Grows by truncating multiplication, e.g. 200 ms with 2.0 gives 400, then
                    // 800.
                    millis *= delayMultiplier;
                }
            }
        }

        // With no processes added, throwable stays null and run returns without doing anything.
        if (throwable != null) {
            handleException(throwable);
        }
    }

    /**
     * Converts the outcome into a value: null on success or when a handler absorbed the failure.
     * Otherwise it returns the thrown exception, with the UndeclaredThrowableException wrapper
     * removed.
     */
    public Throwable runAndGetException() {
        try {
            run();
            return null;
        } catch (UndeclaredThrowableException e) {
            // Unwraps the checked exception that handleException wrapped, so the caller sees the
            // original type.
            return e.getUndeclaredThrowable();
        } catch (Throwable e) {
            return e;
        }
    }

    @SuppressWarnings("unchecked")
    private void handleException(Throwable throwable) {
        // A handler may rethrow or throw a new exception, which then becomes the one propagated.
        if (!hanlders.isEmpty()) {try {
            for (Map.Entry<Class<? extends Throwable>, ExceptionHandler<? extends Throwable>> entry : hanlders.entrySet()) {
                Class<? extends Throwable> exceptionClass = entry.getKey();
                if (exceptionClass.isInstance(throwable)) {
                    ExceptionHandler<Throwable> value = (ExceptionHandler<Throwable>)entry.getValue();
                    value.handle(throwable);
                    return;
                }
            }
        } catch (Throwable e) {
            throwable = e;
        }}
        if (throwable instanceof RuntimeException) {
            throw (RuntimeException)throwable;
        }
        // Wrapping lets a checked exception leave run, which declares none.
        throw new UndeclaredThrowableException(throwable);
    }
}
