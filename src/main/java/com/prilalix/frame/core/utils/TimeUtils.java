/*
 * Converts a Duration to whole milliseconds, dropping any sub-millisecond remainder.
 */
package com.prilalix.frame.core.utils;

import java.time.Duration;

public class TimeUtils {
    public static long getMillis(Duration duration) {
        // The nano part is never negative, so -1 ms gives -1000 + 999 = -1; very large seconds
        // overflow without an error.
        return duration.getSeconds() * 1000 + duration.getNano() / 1000000;
    }
}
