/*
 * Jackson module that fixes the text forms of java.time values. LocalDateTime is written as
 * yyyy-MM-dd HH:mm:ss, LocalDate as yyyy-MM-dd and LocalTime as HH:mm:ss. LocalTime is read back
 * with that same pattern. LocalDateTime and LocalDate are read by deserializers from this package,
 * since no import names them, so their parsing rules live there. Duration and Period are written
 * as objects by DurationSerializer and PeriodSerializer.
 */
package com.prilalix.frame.core.json;

import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalTimeSerializer;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.springframework.stereotype.Component;

@SuppressWarnings("unchecked")
@Component
public class JsonTimeModule extends SimpleModule {
    /**
     * DateTimeFormatter is immutable, so one static instance serves every serializer built here.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss");

    public JsonTimeModule() {
        super("jackson-datatype-datetime");
        addSerializer(LocalDateTime.class, new LocalDateTimeSerializer(DATE_TIME_FORMATTER));
        addDeserializer(LocalDateTime.class, new LocalDateTimeDeserializer());
        addSerializer(LocalDate.class, new LocalDateSerializer(DATE_FORMATTER));
        addDeserializer(LocalDate.class, new LocalDateDeserializer());
        addSerializer(LocalTime.class, new LocalTimeSerializer(TIME_FORMATTER));
        addDeserializer(LocalTime.class, new LocalTimeDeserializer(TIME_FORMATTER));
        // This overload takes no class; the registration type comes from
        // AbstractSerializer.handledType, which resolves Duration here and Period below.
        addSerializer(new DurationSerializer());
        addSerializer(new PeriodSerializer());
    }
}
