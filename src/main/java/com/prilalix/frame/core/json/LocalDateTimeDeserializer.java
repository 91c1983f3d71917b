/*
 * Parses date-time JSON strings, to the second, into LocalDateTime through the shared formatted
 * base.
 */
package com.prilalix.frame.core.json;

import java.time.LocalDateTime;

/**
 * 按 "yyyy-MM-dd HH:mm:ss" 读取 LocalDateTime
 */
public class LocalDateTimeDeserializer extends FormattedDeserializer<LocalDateTime> {
    public LocalDateTimeDeserializer() {
        super("yyyy-MM-dd HH:mm:ss", LocalDateTime::from);
    }
}
