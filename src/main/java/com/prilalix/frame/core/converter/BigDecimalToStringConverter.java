/*
 * Spring converter that writes a BigDecimal as plain decimal text without trailing zeros, so 1.500
 * becomes "1.5" and 1E+3 becomes "1000"; null stays null.
 */
package com.prilalix.frame.core.converter;

import java.math.BigDecimal;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class BigDecimalToStringConverter implements Converter<BigDecimal, String> {
    @Override
    public String convert(BigDecimal source) {
        return source == null ? null : source.stripTrailingZeros().toPlainString();
    }
}
