/*
 * Builds springfox Docket groups. getDocket creates a DocketData that keeps its path prefix,
 * attaches the injected ApiInfo, and documents Duration fields as strings. It keeps only handlers
 * whose declaring class sits in one of the configured base packages and whose URL starts with the
 * given path. apiInfo and properties are field-injected, so getDocket works only on a Spring-wired
 * instance.
 */
package com.prilalix.frame.doc.service;

import com.prilalix.frame.doc.configuration.SwaggerProperties;
import com.google.common.base.Predicate;

import java.time.Duration;
import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;

import springfox.documentation.RequestHandler;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;

/**
 * swagger扩展
 */
public class SwaggerSdk {
    @Autowired
    private ApiInfo apiInfo;
    @Autowired
    private SwaggerProperties properties;

    /**
     * 创建API
     */
    public Docket getDocket(String groupName, String path) {
        return new DocketData(DocumentationType.SWAGGER_2, path)
                .apiInfo(apiInfo)
                .groupName(groupName)
                .directModelSubstitute(Duration.class, String.class)
                .select()
                .apis(basePackage(properties.getBasePackage()))
                .paths(it -> it != null && it.startsWith(path))
                .build();
    }

    private Predicate<RequestHandler> basePackage(final String basePackage) {
        // Entries are split on commas as written; for example, "com.a,com.b" gives two prefixes,
        // and a handler in com.a.web matches the first one.
        String[] packages = basePackage.split(",");
        return input -> input != null
                && Arrays.stream(packages).anyMatch(input.declaringClass().getPackage().getName()::startsWith);
    }

    /**
     * Docket subclass that keeps the group's path prefix so it can be read back through getPath.
     */
    public static class DocketData extends Docket {
        private String path;

        public DocketData(DocumentationType documentationType, String path) {
            super(documentationType);
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }
}
