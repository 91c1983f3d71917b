/*
 * Jackson deserializer base whose handledType resolves the handled class from the subclass's type
 * argument, so modules can register it without naming it.
 */
package com.prilalix.frame.core.json;

import com.fasterxml.jackson.databind.JsonDeserializer;

import org.springframework.core.GenericTypeResolver;

public abstract class AbstractDeserializer<T> extends JsonDeserializer<T> {
    @SuppressWarnings("unchecked")
    public Class<T> handledType() {
        return (Class<T>) GenericTypeResolver.resolveTypeArgument(getClass(), AbstractDeserializer.class);
    }
}
