package com.prilalix.frame.core.json;

import com.prilalix.frame.core.utils.StringUtils;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * 按 "yyyy-MM-dd" 读取 LocalDate，空白字符串读为null
 */
public class LocalDateDeserializer extends AbstractDeserializer<LocalDate> {
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    @Override
    public LocalDate deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        String text = p.getValueAsString();
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            return LocalDate.parse(text.trim(), FORMATTER);
        } catch (DateTimeParseException e) {
            // 转为 InvalidFormatException，由 ExceptionAdvice 给出参数错误
            throw ctxt.weirdStringException(text, LocalDate.class, e.getMessage());
        }
    }
}
