/*
 * Per-client access counters in atomic fields; flushTime starts at creation time in epoch
 * milliseconds, limitedTime at zero.
 */
package com.prilalix.frame.filter.sdk;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Data;

@Data
public class AccessData {
    private final AtomicInteger quantity = new AtomicInteger(0);
    private final AtomicLong flushTime = new AtomicLong(System.currentTimeMillis());
    private final AtomicLong limitedTime = new AtomicLong(0);
}
