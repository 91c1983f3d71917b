/*
 * Parses date-only JSON strings into LocalDate through the shared formatted base.
 */
package com.prilalix.frame.core.json;

import java.time.LocalDate;

/**
 * 按 "yyyy-MM-dd" 读取 LocalDate
 */
public class LocalDateDeserializer extends FormattedDeserializer<LocalDate> {
    public LocalDateDeserializer() {
        super("yyyy-MM-dd", LocalDate::from);
    }
}
