/*
 * Mutable access-tracking state held in atomics for lock-free updates; flushTime starts at
 * creation in epoch milliseconds, limitedTime at zero.
 */
package com.prilalix.frame.filter.server;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Data;

@Data
public class AccessData {

    private final AtomicInteger quantity = new AtomicInteger(0);

    private final AtomicLong flushTime = new AtomicLong(System.currentTimeMillis());

    private final AtomicLong limitedTime = new AtomicLong(0);

}
