/*
 * A springfox model-property plugin that claims every documentation type; apply fetches the
 * property's bean definition and changes nothing on the builder.
 */
package com.prilalix.frame.swagger;

import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import com.google.common.base.Optional;

import java.util.regex.Pattern;

import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.schema.ModelPropertyBuilderPlugin;
import springfox.documentation.spi.schema.contexts.ModelPropertyContext;

public class EntityModelBuilderPlugin implements ModelPropertyBuilderPlugin {

    /**
     * Captures the text after comment and spaces up to the next single quote; for example "comment
     * 'user name'" captures "user name".
     */
    private final static Pattern COMMENT = Pattern.compile("comment +'([^']+)");

    @Override
    public boolean supports(DocumentationType delimiter) {
        return true;
    }

    @Override
    public void apply(ModelPropertyContext context) {
        Optional<BeanPropertyDefinition> beanPropertyDefinition = context.getBeanPropertyDefinition();
        if (beanPropertyDefinition.isPresent()) {
        }
    }
}
