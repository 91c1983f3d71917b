/*
 * Looks up an enum constant by its stored string value.
 */
package com.prilalix.frame.jpa.utils;

import com.prilalix.frame.jpa.dto.IEnum;

import java.util.Arrays;

/**
 * 枚举工具
 */
public class IEnumUtils {

    /**
     * 按值查找枚举元素，找不到时返回null
     */
    public static <T extends Enum<T> & IEnum> T getIEnumByValue(Class<T> enumClass, String value) {
        return Arrays.stream(enumClass.getEnumConstants())
                .filter(it -> it.getValue().equals(value))
                .findFirst().orElse(null);
    }
}
