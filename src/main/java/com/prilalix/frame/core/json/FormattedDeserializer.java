/*
 * Base Jackson deserializer for java.time values. A subclass supplies a pattern and a query, and
 * this class turns the JSON value into either a parsed temporal or null.
 */
package com.prilalix.frame.core.json;

import com.prilalix.frame.core.utils.StringUtils;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalQuery;

/**
 * 按固定格式读取时间，空白字符串读为null；格式不符时给出 InvalidFormatException，由 ExceptionAdvice 转为参数错误
 */
public abstract class FormattedDeserializer<T> extends AbstractDeserializer<T> {
    private final DateTimeFormatter formatter;
    private final TemporalQuery<T> query;

    protected FormattedDeserializer(String pattern, TemporalQuery<T> query) {
        // The formatter is built once per deserializer instance, so an invalid pattern fails here,
        // at construction time.
        this.formatter = DateTimeFormatter.ofPattern(pattern);
        this.query = query;
    }

    @Override
    public T deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        String text = p.getValueAsString();
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            // Leading and trailing whitespace is trimmed first, but the remaining text must match
            // the pattern completely or parsing throws.
            return formatter.parse(text.trim(), query);
        } catch (DateTimeParseException e) {
            // The reported error carries the untrimmed original text together with the parser's
            // reason.
            throw ctxt.weirdStringException(text, handledType(), e.getMessage());
        }
    }
}
