/*
 * Appends the constant list of IEnum enums to Swagger descriptions at three springfox hooks:
 * expanded parameters (fields of request objects), ordinary parameters, and model properties. Each
 * hook reads the description so far, treats null as empty, and appends the text built by
 * getIenumText. Types that are not IEnum are left untouched.
 */
package com.prilalix.frame.jpa.swagger;

import com.prilalix.frame.core.utils.CollectionUtils;
import com.prilalix.frame.jpa.dto.IEnum;
import com.fasterxml.classmate.ResolvedType;
import com.google.common.base.Optional;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import springfox.documentation.schema.ModelProperty;
import springfox.documentation.service.Parameter;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.schema.ModelPropertyBuilderPlugin;
import springfox.documentation.spi.schema.contexts.ModelPropertyContext;
import springfox.documentation.spi.service.ExpandedParameterBuilderPlugin;
import springfox.documentation.spi.service.ParameterBuilderPlugin;
import springfox.documentation.spi.service.contexts.ParameterContext;
import springfox.documentation.spi.service.contexts.ParameterExpansionContext;

@Component
public class IEnumSwaggerPlugin implements ExpandedParameterBuilderPlugin, ParameterBuilderPlugin, ModelPropertyBuilderPlugin {

    @Override
    public boolean supports(DocumentationType documentationType) {
        // Returning true enables every hook for every documentation type.
        return true;
    }

    @Override
    public void apply(ParameterExpansionContext context) {
        Class<?> erasedType = context.getFieldType().getErasedType();
        String text = getIenumText(erasedType);
        if (text != null) {
            // The parameter is built only to read its description so far; the enum list is added
            // after that text rather than replacing it.
            context.getParameterBuilder().description(Objects.toString(context.getParameterBuilder().build().getDescription(), "") + text);
        }
    }

    @Override
    public void apply(ParameterContext context) {
        // build() gives a snapshot holding the resolved type and the current description, and the
        // builder itself is then updated.
        Parameter build = context.parameterBuilder().build();
        Optional<ResolvedType> type = build.getType();
        // The Guava Optional may be absent, in which case the parameter is skipped.
        if (type.isPresent()) {
            String text = getIenumText(type.get().getErasedType());
            if (text != null) {
                context.parameterBuilder().description(Objects.toString(build.getDescription(), "") + text);
            }
        }
    }

    @Override
    public void apply(ModelPropertyContext context) {
        ModelProperty build = context.getBuilder().build();
        String text = getIenumText(build.getType().getErasedType());
        if (text != null) {
            context.getBuilder().description(Objects.toString(build.getDescription(), "") + text);
        }
    }

    /**
     * Returns null for types outside IEnum, which callers take as "add nothing". For an enum it
     * joins each constant as its name, a colon and getText; for example, OcrType yields
     * "[IDCARD_FRONT: 身份证正面, IDCARD_BACK: 身份证反面, ...]".
     */
    private String getIenumText(Class<?> erasedType) {
        if (IEnum.class.isAssignableFrom(erasedType)) {
            List<IEnum> ienums = Arrays.stream(erasedType.getEnumConstants())
                    .map(it -> (IEnum) it)
                    .collect(Collectors.toList());
            return CollectionUtils.joinToString(ienums, ", ", "[", "]", it -> ((Enum<?>) it).name() + ": " + it.getText());
        }
        return null;
    }
}
