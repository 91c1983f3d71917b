/*
 * Defines the contract for enums that carry a display text and a persisted value, plus a JPA
 * converter base that stores each constant by that value. A concrete converter subclass fixes T;
 * its constructor resolves the type, rejects bad bindings and duplicate values, and keeps the enum
 * class for reads. Writing maps a constant to getValue, and reading scans the constants for a
 * matching value.
 */
package com.prilalix.frame.jpa.dto;

import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Collectors;

import javax.persistence.AttributeConverter;
import javax.validation.constraints.NotNull;

import org.springframework.core.GenericTypeResolver;

/**
 * 枚举接口<br/>
 * NOTE: 实现类请添加 @JsonSerialize(using = IEnumSerializer.class) 注解<br/>
 * NOTE: 实现类请添加 @JsonDeserialize(using = IEnumDeserializer.class)注解<br/>
 * NOTE: 实现类请添加 @Converter(autoApply = true) 注解<br/>
 *
 * @see IEnumVo
 */
public interface IEnum {

    /**
     * 枚举说明：用于前台展示
     */
    @NotNull
    String getText();

    /**
     * 枚举值：用于数据持久化
     */
    @NotNull
    String getValue();

    //子类的枚举无需写这个方法
    default IEnumVo toVo() {
        // Enum constants report their constant name; an implementation that is not an enum has no
        // name, so its value fills that slot too.
        String name = this instanceof Enum ? ((Enum<?>) this).name() : getValue();
        return new IEnumVo(this.getText(), this.getValue(), name);
    }

    /**
     * Subclasses must bind T to a concrete enum, for example class StatusConverter extends
     * IEnum.InnerConverter<Status>; a subclass that leaves T open yields no resolvable argument
     * and fails in the constructor.
     */
    abstract class InnerConverter<T extends Enum<T> & IEnum> implements AttributeConverter<T, String> {
        protected final Class<T> enumClass;

        @SuppressWarnings("unchecked")
        public InnerConverter() {
            String className = getClass().getSimpleName();
            // Resolution starts from the runtime subclass, so T is read from the concrete
            // converter's extends clause, not from this class.
            Class<?>[] classes = GenericTypeResolver.resolveTypeArguments(getClass(), InnerConverter.class);
            Class<T> tClass = classes != null && classes.length != 0 ? (Class<T>) classes[0] : null;
            if (tClass == null) {
                final String msg = String.format("[%s] \u7ee7\u627f [%s<T>] \u65f6\u6ca1\u6709\u6307\u5b9a\u7b2c\u4e00\u4e2a\u6cdb\u578b\u53c2\u6570<T>", className, InnerConverter.class.getSimpleName());
                throw new IllegalArgumentException(msg);
            }
            if (!IEnum.class.isAssignableFrom(tClass)) {
                final String msg = String.format("[%s] \u7ee7\u627f [%s<T>] \u65f6\u6307\u5b9a\u7b2c\u4e00\u4e2a\u6cdb\u578b\u53c2\u6570<T> \u8981\u6c42\u7ee7\u627f\u81ea[%s]", className, InnerConverter.class.getSimpleName(), IEnum.class.getSimpleName());
                throw new IllegalArgumentException(msg);
            }
            if (!Enum.class.isAssignableFrom(tClass)) {
                final String msg = String.format("[%s] \u7ee7\u627f [%s<T>] \u65f6\u6307\u5b9a\u7b2c\u4e00\u4e2a\u6cdb\u578b\u53c2\u6570<T> \u8981\u6c42\u662f\u4e00\u4e2a\u679a\u4e3e\u7c7b", className, InnerConverter.class.getSimpleName());
                throw new IllegalArgumentException(msg);
            }
            //校验value不得重复
            Arrays.stream(tClass.getEnumConstants())
                    //分组
                    .collect(Collectors.groupingBy(it -> it.getValue()))
                    .entrySet().stream()
                    //若分组内超过1个，则发生枚举重复
                    .filter(it -> it.getValue().size() > 1)
                    .findFirst().ifPresent(it -> {
                // Example: constants A and B both returning "01" form group "01" of size 2, so
                // construction fails, while "01" and "1" pass; the check is case-sensitive, so
                // "Ab" and "AB" also pass. A constant whose getValue is null makes groupingBy
                // throw NullPointerException before this point.
                throw new IllegalStateException(String.format("%s.%s \u5b58\u5728\u76f8\u540c\u7684value:%s", tClass.getSimpleName(), it.getValue(), it.getKey()));
            });
            this.enumClass = tClass;
        }

        @Override
        public String convertToDatabaseColumn(T attribute) {
            // A null attribute is stored as SQL NULL rather than throwing, matching the null
            // handling on read.
            return attribute == null ? null : attribute.getValue();
        }

        @Override
        public T convertToEntityAttribute(String dbData) {
            if (dbData == null) {
                return null;
            }
            // Matching ignores case, so a stored "abc" reads back as the constant whose value is
            // "ABC", but an exact match comes first; unknown values throw instead of returning null.
            return Arrays.stream(enumClass.getEnumConstants())
                    .filter(it -> dbData.equalsIgnoreCase(it.getValue()))
                    .min(Comparator.comparing(it -> !dbData.equals(it.getValue())))
                    .orElseThrow(() -> new IllegalArgumentException(String.format("\u65e0\u6cd5\u5c06\u5b57\u7b26\u4e32[%s]\u8f6c\u6362\u4e3a[%s]", dbData, enumClass.getSimpleName())));
        }
    }
}
