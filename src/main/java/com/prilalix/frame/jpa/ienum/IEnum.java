/*
 * Contract for enums that carry a display text and a stored string value. Implementors expose both
 * through toVo. The nested converter maps such enums to the database column by value. At
 * construction it resolves its enum type from the subclass's generic argument and rejects
 * duplicate values. Reading from the database then compares values without regard to case.
 */
package com.prilalix.frame.jpa.ienum;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.AttributeConverter;
import javax.validation.constraints.NotNull;

import org.springframework.core.GenericTypeResolver;

public interface IEnum {

    @NotNull
    String getText();

    @NotNull
    String getValue();

    default IEnumVo toVo() {
        // Enum constants report their constant name. Other implementors reuse the value as the
        // name.
        final String name = this instanceof Enum ? ((Enum<?>) this).name() : getValue();
        return new IEnumVo(getText(), getValue(), name);
    }

    /**
     * Subclasses must bind T to a concrete enum type, because the constructor reads that type
     * through reflection.
     */
    abstract class InnerConverter<T extends IEnum> implements AttributeConverter<T, String> {
        protected final Class<T> enumClass;

        @SuppressWarnings({ "unchecked", "rawtypes" })
        public InnerConverter() {
            final var className = getClass().getSimpleName();

            // Returns null or an empty array when the subclass leaves T unresolved, which becomes
            // the first error below.
            final var classes = GenericTypeResolver.resolveTypeArguments(getClass(), InnerConverter.class);
            final Class<?> tClass = classes != null && classes.length != 0 ? classes[0] : null;
            if (tClass == null) {
                final var msg = String.format("[%s] 继承 [%s<T>] 时没有指定第一个泛型参数<T>", className, InnerConverter.class.getSimpleName());
                throw new IllegalArgumentException(msg);
            }

            if (!IEnum.class.isAssignableFrom(tClass)) {
                final var msg = String.format("[%s] 继承 [%s<T>] 时指定第一个泛型参数<T> 要求继承自[%s]", className, InnerConverter.class.getSimpleName(), IEnum.class.getSimpleName());
                throw new IllegalArgumentException(msg);
            }

            // T must be an enum, because the lookups below rely on getEnumConstants.
            if (!Enum.class.isAssignableFrom(tClass)) {
                final var msg = String.format("[%s] 继承 [%s<T>] 时指定第一个泛型参数<T> 要求是一个枚举类", className, InnerConverter.class.getSimpleName());
                throw new IllegalArgumentException(msg);
            }

            // Groups constants by value and fails on the first value shared by two or more
            // constants. For example, two constants that both return "1" stop the converter from
            // being created.
            final var valueGroup = Stream.of(tClass.getEnumConstants())
                    .collect(Collectors.groupingBy(i -> ((IEnum) i).getValue()));

            valueGroup.entrySet().stream()
                    .filter(i -> i.getValue().size() > 1)
                    .findFirst()
                    .ifPresent(i -> {
                        throw new IllegalStateException(String.format("%s.%s 存在相同的value:%s", tClass.getSimpleName(), i.getValue(), i.getKey()));
                    });

            enumClass = (Class<T>) tClass;
        }

        @Override
        public String convertToDatabaseColumn(final T attribute) {
            return attribute == null ? null : attribute.getValue();
        }

        @Override
        public T convertToEntityAttribute(final String dbData) {
            if (dbData == null) {
                return null;
            }

            // Scans the constants in declaration order and returns the first whose value equals
            // dbData, ignoring case. For example, "active" matches a value of "ACTIVE". Unmatched
            // text raises IllegalArgumentException.
            return Arrays.stream(this.enumClass.getEnumConstants())
                    .filter(i -> dbData.equalsIgnoreCase(i.getValue()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(String.format("无法将字符串[%s]转换为[%s]", dbData, this.enumClass.getSimpleName())));
        }
    }
}
