/*
 * Jackson module that takes every AbstractSerializer and AbstractDeserializer bean Spring injects
 * and registers each one under the class its handledType resolves. Either list may be null, and
 * then that side is skipped.
 */
package com.prilalix.frame.core.json;

import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@SuppressWarnings("unchecked")
@Component
public class GenericJsonModule extends SimpleModule {

    @Autowired(required = false)
    public GenericJsonModule(List<AbstractSerializer> serializerList, List<AbstractDeserializer> deserializers) {
        // 模块名不能与 JsonTimeModule 相同，否则 Jackson 视为重复注册而忽略其一
        super("jackson-generic");
        if (serializerList != null) {
            serializerList.forEach(this::addSerializer);
        }

        if (deserializers != null) {
            // Deserializers need their class passed explicitly, so handledType supplies it.
            deserializers.forEach(it -> addDeserializer(it.handledType(), it));
        }
    }
}
