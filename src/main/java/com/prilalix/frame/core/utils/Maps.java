/*
 * Builds new LinkedHashMaps by transforming the keys or the values of an existing map, keeping the
 * source map's iteration order.
 */
package com.prilalix.frame.core.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * map工具类
 */
public class Maps {

    public static <K, V, R> Map<R, V> mapKeys(Map<K, V> origin, Function<Map.Entry<K, V>, R> transfer) {
        Map<R, V> map = new LinkedHashMap<>();
        // When two entries map to the same new key, the later one in iteration order overwrites
        // the earlier.
        origin.entrySet().forEach(it -> map.put(transfer.apply(it), it.getValue()));
        return map;
    }

    public static <K, V, R> Map<K, R> mapValues(Map<K, V> origin, Function<Map.Entry<K, V>, R> transfer) {
        Map<K, R> map = new LinkedHashMap<>();
        origin.entrySet().forEach(it -> map.put(it.getKey(), transfer.apply(it)));
        return map;
    }
}
