/*
 * Marks documentation items as required when they carry @NotNull, @NotEmpty or @NotBlank. It
 * covers expanded request parameters, such as fields of a query-bound DTO, as well as model
 * properties. Both apply methods only ever set required to true and never clear it. supports
 * returns true, so both hooks run for every documentation type.
 */
package com.prilalix.frame.doc.swagger;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.springframework.stereotype.Component;

import springfox.bean.validators.plugins.Validators;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.schema.ModelPropertyBuilderPlugin;
import springfox.documentation.spi.schema.contexts.ModelPropertyContext;
import springfox.documentation.spi.service.ExpandedParameterBuilderPlugin;
import springfox.documentation.spi.service.contexts.ParameterExpansionContext;

/**
 * @NotNull、@NotEmpty、@NotBlank 扩充
 *
 */
@Component
public class NonNullSwaggerPlugin implements ExpandedParameterBuilderPlugin, ModelPropertyBuilderPlugin {
    @Override
    public void apply(ParameterExpansionContext context) {
        // Checks the expanded field itself; for example, GenerateZipDto.packageName with @NotBlank
        // becomes a required query parameter.
        if (context.findAnnotation(NotNull.class).isPresent() || context.findAnnotation(NotEmpty.class).isPresent() || context.findAnnotation(NotBlank.class).isPresent()) {
            context.getParameterBuilder().required(true);
        }
    }

    @Override
    public boolean supports(DocumentationType documentationType) {
        return true;
    }

    @Override
    public void apply(ModelPropertyContext context) {
        // Validators.annotationFromBean looks up the annotation on the bean property behind this
        // model property.
        if (Validators.annotationFromBean(context, NotNull.class).isPresent() || Validators.annotationFromBean(context, NotEmpty.class).isPresent() || Validators.annotationFromBean(context, NotBlank.class).isPresent()) {
            context.getBuilder().required(true);
        }
    }
}
