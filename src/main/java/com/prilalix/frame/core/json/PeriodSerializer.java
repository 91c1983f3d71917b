package com.prilalix.frame.core.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.LocalDate;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes the raw fields, the ISO form and totals measured from today's date.
 */
public class PeriodSerializer extends AbstractSerializer<Period> {
    @Override
    public void serialize(Period value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        if (value == null) {
            gen.writeNull();
        } else {
            Map<String, Object> object = new LinkedHashMap<>();
            object.put("years", value.getYears());
            object.put("months", value.getMonths());
            object.put("days", value.getDays());
            object.put("asExpression", value.toString());
            // The totals depend on the current date: P1M taken from January 31 lands on the last
            // day of February, giving asDays 28 or 29.
            LocalDate today = LocalDate.now();
            LocalDate target = today.plus(value);
            // The period's own months plus the whole months its days make, so P1Y2M gives 14 even
            // when the target day is clamped to a shorter month.
            object.put("asMonths", value.toTotalMonths() + today.plusMonths(value.toTotalMonths()).until(target, ChronoUnit.MONTHS));
            object.put("asDays", today.until(target, ChronoUnit.DAYS));
            gen.writeObject(object);
        }
    }
}
