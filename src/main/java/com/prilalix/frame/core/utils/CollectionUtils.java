/*
 * Joins collection elements into one string with a separator, a prefix and a suffix, optionally
 * mapping each element first.
 */
package com.prilalix.frame.core.utils;

import java.util.Collection;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * 集合工具
 */
public class CollectionUtils {

    public static <T> String joinToString(Collection<T> collection, String splitter, String prefix, String postfix) {
        // The identity mapping means each element's own toString is used.
        return joinToString(collection, splitter, prefix, postfix, it -> it);
    }

    /**
     * 拼接集合，如 joinToString([a,b], ",", "[", "]", fn) 得到 "[fn(a),fn(b)]"
     */
    public static <T> String joinToString(Collection<T> collection, String splitter, String prefix, String postfix, Function<T, ?> converter) {
        // Objects.toString turns a null mapped value into "null" instead of failing; an empty
        // collection gives only the prefix plus the suffix.
        return collection.stream().map(it -> Objects.toString(converter.apply(it)))
                .collect(Collectors.joining(splitter, prefix, postfix));
    }
}
