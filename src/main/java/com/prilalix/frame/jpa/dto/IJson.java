/*
 * Marks value types stored as one JSON text column and supplies the JPA converter base for them. A
 * concrete subclass fixes T; the constructor resolves and checks that type, and each read parses
 * the column back into it through JsonUtils.
 */
package com.prilalix.frame.jpa.dto;

import com.prilalix.frame.core.utils.JsonUtils;

import javax.persistence.AttributeConverter;

import org.springframework.core.GenericTypeResolver;

/**
 * 说明： json 对象转换，实现类可以对json进行验证
 */
public interface IJson {

    abstract class InnerConverter<T extends IJson> implements AttributeConverter<T, String> {
        protected final Class<T> clazz;

        @SuppressWarnings("unchecked")
        public InnerConverter() {
            String className = getClass().getSimpleName();
            // T is read from the concrete subclass's extends clause; a subclass that leaves it
            // open resolves to null and is rejected below.
            Class<?>[] classes = GenericTypeResolver.resolveTypeArguments(getClass(), InnerConverter.class);
            Class<T> tClass = classes != null && classes.length != 0 ? (Class<T>) classes[0] : null;
            if (tClass == null) {
                final String msg = String.format("[%s] \u7ee7\u627f [%s<T>] \u65f6\u6ca1\u6709\u6307\u5b9a\u7b2c\u4e00\u4e2a\u6cdb\u578b\u53c2\u6570<T>", className, InnerConverter.class.getSimpleName());
                throw new IllegalArgumentException(msg);
            }
            if (!IJson.class.isAssignableFrom(tClass)) {
                final String msg = String.format("[%s] \u7ee7\u627f [%s<T>] \u65f6\u6307\u5b9a\u7b2c\u4e00\u4e2a\u6cdb\u578b\u53c2\u6570<T> \u8981\u6c42\u7ee7\u627f\u81ea[%s]", className, InnerConverter.class.getSimpleName(), IJson.class.getSimpleName());
                throw new IllegalArgumentException(msg);
            }
            this.clazz = tClass;
        }

        @Override
        public String convertToDatabaseColumn(T attribute) {
            // Null maps to SQL NULL and back, so JsonUtils is never handed a null value or a null
            // string.
            return attribute == null ? null : JsonUtils.toJson(attribute);
        }

        @Override
        public T convertToEntityAttribute(String dbData) {
            if (dbData == null) {
                return null;
            }
            return JsonUtils.parse(dbData, clazz);
        }
    }
}
