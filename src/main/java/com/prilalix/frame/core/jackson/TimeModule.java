/*
 * Jackson module that reads and writes LocalDateTime, LocalDate and LocalTime as fixed-pattern
 * text. Each serializer is paired with a deserializer on the same formatter, so written values
 * parse back. It also registers a BigDecimal serializer, plus write-only JSON objects for Duration
 * and Period. As a Spring component it is created as a bean, and it takes effect once registered
 * with an ObjectMapper.
 */
package com.prilalix.frame.core.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalTimeSerializer;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 处理LocalDateTime、LocalDate、LocalTime的序列化和反序列化<br>
 * 处理java.time.Duration的序列化<br>
 * 处理java.time.Period的序列化
 */
@Component
public class TimeModule extends SimpleModule {

    /**
     * No fraction or zone: seconds are the smallest written unit, so nanoseconds are dropped on
     * output, and input must match the pattern.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss");

    public TimeModule() {
        super("jackson-datatype-datetime");
        // The single-argument addSerializer takes the type from the serializer's handledType().
        addSerializer(new BigDecimalSerializer());
        // 处理LocalDateTime
        addSerializer(LocalDateTime.class, new LocalDateTimeSerializer(DATE_TIME_FORMATTER));
        addDeserializer(LocalDateTime.class, new LocalDateTimeDeserializer(DATE_TIME_FORMATTER));
        // 处理LocalDate
        addSerializer(LocalDate.class, new LocalDateSerializer(DATE_FORMATTER));
        addDeserializer(LocalDate.class, new LocalDateDeserializer(DATE_FORMATTER));
        // 处理LocalTime
        addSerializer(LocalTime.class, new LocalTimeSerializer(TIME_FORMATTER));
        addDeserializer(LocalTime.class, new LocalTimeDeserializer(TIME_FORMATTER));
        // 处理Duration
        addSerializer(Duration.class, new JsonSerializer<Duration>() {
            @Override
            public void serialize(Duration value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
                if (value == null) {
                    gen.writeNull();
                } else {
                    // LinkedHashMap keeps the keys in insertion order in the written object.
                    Map<String, Object> object = new LinkedHashMap<>();
                    object.put("asExpression", value.toString());
                    // Each figure is the whole duration truncated to its unit: 90 minutes gives
                    // asExpression PT1H30M, asDays 0, asHours 1, asMinutes 90, asSeconds 5400 and
                    // asMillis 5400000.
                    object.put("asDays", value.toDays());
                    object.put("asHours", value.toHours());
                    object.put("asMinutes", value.toMinutes());
                    object.put("asSeconds", value.getSeconds());
                    object.put("asMillis", value.toMillis());
                    gen.writeObject(object);
                }
            }
        });
        // 处理Period
        addSerializer(Period.class, new JsonSerializer<Period>() {
            @Override
            public void serialize(Period value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
                if (value == null) {
                    gen.writeNull();
                } else {
                    Map<String, Object> object = new LinkedHashMap<>();
                    // Components are written as stored, not normalised: a period of 14 months
                    // gives years 0 and months 14.
                    object.put("years", value.getYears());
                    object.put("months", value.getMonths());
                    object.put("days", value.getDays());
                    object.put("asExpression", value.toString());
                    // The totals depend on the current date in the default zone, so P1M gives an
                    // asDays value anywhere from 28 to 31, depending on the month it is applied
                    // from.
                    LocalDate today = LocalDate.now(), target = today.plus(value);
                    object.put("asMonths", today.until(target, ChronoUnit.MONTHS));
                    object.put("asDays", today.until(target, ChronoUnit.DAYS));
                    gen.writeObject(object);
                }
            }
        });
    }

}
