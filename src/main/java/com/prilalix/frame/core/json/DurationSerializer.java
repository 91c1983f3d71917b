/*
 * Writes a Duration as a JSON object with its ISO-8601 text and whole counts in days, hours,
 * minutes, seconds and milliseconds; e.g. 90 minutes gives PT1H30M, 0, 1, 90, 5400, 5400000.
 */
package com.prilalix.frame.core.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

public class DurationSerializer extends AbstractSerializer<Duration> {
    @Override
    public void serialize(Duration value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        if (value == null) {
            gen.writeNull();
        } else {
            // LinkedHashMap keeps the keys in insertion order in the written object.
            Map<String, Object> object = new LinkedHashMap<>();
            object.put("asExpression", value.toString());
            object.put("asDays", value.toDays());
            object.put("asHours", value.toHours());
            object.put("asMinutes", value.toMinutes());
            object.put("asSeconds", value.getSeconds());
            object.put("asMillis", value.toMillis());
            gen.writeObject(object);
        }
    }
}
