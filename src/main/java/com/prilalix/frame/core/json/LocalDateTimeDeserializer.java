package com.prilalix.frame.core.json;

import com.prilalix.frame.core.utils.StringUtils;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * 按 "yyyy-MM-dd HH:mm:ss" 读取 LocalDateTime，空白字符串读为null
 */
public class LocalDateTimeDeserializer extends AbstractDeserializer<LocalDateTime> {
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public LocalDateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        String text = p.getValueAsString();
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            return LocalDateTime.parse(text.trim(), FORMATTER);
        } catch (DateTimeParseException e) {
            // 转为 InvalidFormatException，由 ExceptionAdvice 给出参数错误
            throw ctxt.weirdStringException(text, LocalDateTime.class, e.getMessage());
        }
    }
}
