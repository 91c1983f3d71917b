/*
 * Appends a listing of enum constants to the Swagger description of any parameter whose type
 * implements IEnum. It covers both directly declared parameters and fields expanded from model
 * objects. Both apply methods share getIenumText, which returns null for other types, so their
 * descriptions stay unchanged.
 */
package com.prilalix.frame.swagger;

import com.prilalix.frame.core.utils.CollectionUtils;
import com.prilalix.frame.jpa.ienum.IEnum;
import com.fasterxml.classmate.ResolvedType;
import com.google.common.base.Optional;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import springfox.documentation.service.Parameter;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.service.ExpandedParameterBuilderPlugin;
import springfox.documentation.spi.service.ParameterBuilderPlugin;
import springfox.documentation.spi.service.contexts.ParameterContext;
import springfox.documentation.spi.service.contexts.ParameterExpansionContext;

/**
 * 说明枚举的含义
 */
@Component
public class IEnumParameterBuilderPlugin implements ExpandedParameterBuilderPlugin,ParameterBuilderPlugin {
    @Override
    public boolean supports(DocumentationType documentationType) {
        return true;
    }

    @Override
    public void apply(ParameterExpansionContext context) {
        // For expanded parameters the type comes from the field being flattened, with generics
        // erased.
        Class<?> erasedType = context.getFieldType().getErasedType();
        String text = getIenumText(erasedType);
        if(text != null) {
            // Appends the enum listing to the existing description; a missing description counts as
            // empty.
            context.getParameterBuilder().description(Objects.toString(context.getParameterBuilder().build().getDescription(), "") + text);
        }
    }

    @Override
    public void apply(ParameterContext parameterContext) {
        // The builder is built only to read the current type and description; the new description
        // is written back through the same builder.
        Parameter parameter = parameterContext.parameterBuilder().build();
        Optional<ResolvedType> type = parameter.getType();
        // An absent type leaves the parameter untouched.
        if(type.isPresent()){
            String text = getIenumText(type.get().getErasedType());
            if(text != null) {
                parameterContext.parameterBuilder().description(Objects.toString(parameter.getDescription(), "") + text);
            }
        }
    }

    private String getIenumText(Class<?> erasedType) {
        if(IEnum.class.isAssignableFrom(erasedType)){
            List<IEnum> ienums = Arrays.stream(erasedType.getEnumConstants()).map(it -> (IEnum) it).collect(Collectors.toList());
            // Constants keep declaration order; for example, constants MALE and FEMALE with texts
            // 男 and 女 give "[MALE: 男, FEMALE: 女]", appended right after the existing description.
            return CollectionUtils.joinToString(ienums, ", ", "[", "]", it -> ((Enum) it).name() + ": " + it.getText());
        }
        return null;
    }
}
