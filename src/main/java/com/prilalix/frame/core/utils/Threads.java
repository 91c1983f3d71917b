/*
 * Sleeps the given milliseconds, rethrowing an interruption as FrameException; the interrupt flag
 * stays cleared.
 */
package com.prilalix.frame.core.utils;

import com.prilalix.frame.core.exception.FrameException;

public class Threads {
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw FrameException.of("线程休眠被打断:" + e.getMessage(), e);
        }
    }
}
