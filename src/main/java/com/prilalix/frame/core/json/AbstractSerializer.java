/*
 * Jackson serializer base whose handledType is resolved from the subclass's type argument, which
 * SimpleModule.addSerializer(serializer) uses as the registration class.
 */
package com.prilalix.frame.core.json;

import com.fasterxml.jackson.databind.JsonSerializer;

import org.springframework.core.GenericTypeResolver;

public abstract class AbstractSerializer<T> extends JsonSerializer<T> {
    @SuppressWarnings("unchecked")
    public Class<T> handledType() {
        return (Class<T>) GenericTypeResolver.resolveTypeArgument(getClass(), AbstractSerializer.class);
    }
}
