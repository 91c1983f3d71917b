/*
 * Writes IEnum constants as the object returned by toVo, null as JSON null, and any other enum as
 * its constant name.
 */
package com.prilalix.frame.jpa.json;

import com.prilalix.frame.core.json.AbstractSerializer;
import com.prilalix.frame.jpa.dto.IEnum;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.springframework.stereotype.Component;

/**
 * 说明：前台展示时,将枚举转换为{@link com.prilalix.frame.jpa.dto.IEnumVo}对象
 */
@Component
public class IEnumSerializer extends AbstractSerializer<Enum> {
    @Override
    public void serialize(Enum o, JsonGenerator jgen, SerializerProvider serializerProvider) throws IOException {
        // The IEnum test comes first; a null value fails it and reaches the null branch.
        if (o instanceof IEnum) {
            jgen.writeObject(((IEnum) o).toVo());
        } else if (o == null) {
            jgen.writeNull();
        } else {
            jgen.writeString(o.name());
        }
    }
}
