package com.prilalix.frame.swagger;

import com.google.common.base.Predicate;

import java.time.Duration;
import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;

import springfox.bean.validators.configuration.BeanValidatorPluginsConfiguration;
import springfox.documentation.RequestHandler;
import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger.web.SwaggerResourcesProvider;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

@Configuration
@ConditionalOnWebApplication
@EnableConfigurationProperties(SwaggerProperties.class)
@EnableSwagger2
@Import(BeanValidatorPluginsConfiguration.class)
public class SwaggerConfiguration {

    @Autowired
    private SwaggerProperties properties;

    @Autowired
    private ApiInfo apiInfo;

    @Bean
    public Docket allDocket() {
        // An empty prefix matches every path, so this group lists all endpoints.
        return getDocket("ALL接口", "");
    }

    @Bean
    public Docket adminDocket() {
        return getDocket("管理员", "/admin");
    }

    @Bean
    public Docket userDocket() {
        return getDocket("个人用户", "/user");
    }

    @Bean
    public Docket baseDocket() {
        return getDocket("公共接口", "/base");
    }

    @Bean
    public Docket callbackDocket() {
        return getDocket("回调接口", "/callback");
    }

    @Bean
    public ApiInfo apiInfo() {
        return new ApiInfoBuilder()
                .title(properties.getTitle())
                .description(properties.getDescription())
                .version(properties.getVersion())
                .build();
    }

    /**
     * 配置了外部文档资源时，使用配置中的资源列表
     */
    @Bean
    @Primary
    @ConditionalOnProperty(value = "frame.swagger.api.doc.resources[0].url")
    public SwaggerResourcesProvider provider() {
        // Replaces the default resource list only when at least one external resource url is
        // configured.
        return properties::getResources;
    }

    public Docket getDocket(String groupName, String path) {
        return new Docket(DocumentationType.SWAGGER_2)
                .apiInfo(apiInfo).groupName(groupName)
                .directModelSubstitute(Duration.class, String.class)
                .select().apis(basePackage(properties.getBasePackage()))
                .paths(it -> ((it == null ? false : it.startsWith(path))))
                .build();
    }

    private Predicate<RequestHandler> basePackage(final String basePackage) {
        // Comma-separated without trimming, so "a, b" yields a package " b" that never matches.
        String[] packages = basePackage.split(",");
        // Prefix match on the declaring class package; "com.x" also admits "com.xy".
        return input -> input != null && Arrays.stream(packages).anyMatch(input.declaringClass().getPackage().getName()::startsWith);
    }
}
