/*
 * Base Jackson serializer whose handledType is the concrete class a subclass binds to T, found by
 * Spring's GenericTypeResolver, or null if unresolved.
 */
package com.prilalix.frame.core.jackson;

import com.fasterxml.jackson.databind.JsonSerializer;

import org.springframework.core.GenericTypeResolver;

public abstract class AbstractSerializer<T> extends JsonSerializer<T> {
    public Class<T> handledType() {
        Class<?>[] classes = GenericTypeResolver.resolveTypeArguments(this.getClass(), AbstractSerializer.class);
        return classes != null && classes.length != 0 ? (Class<T>) classes[0] : null;
    }
}
