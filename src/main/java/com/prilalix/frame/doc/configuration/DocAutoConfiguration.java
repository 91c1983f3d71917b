/*
 * Registers springfox Swagger 2 documentation for web applications and imports the bean validator
 * plugins so constraint annotations feed into the models. Five Docket groups are each produced by
 * the shared SwaggerSdk bean from a group title and a path string, and an ApiInfo header is built
 * from the bound SwaggerProperties. When an external resource URL is configured, a primary
 * resource provider serves the configured resource list.
 */
package com.prilalix.frame.doc.configuration;

import com.prilalix.frame.doc.service.SwaggerSdk;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;

import springfox.bean.validators.configuration.BeanValidatorPluginsConfiguration;
import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger.web.SwaggerResourcesProvider;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

/**
 * Swagger文档配置：分组 Docket 由 SwaggerSdk 创建
 */
@Configuration
@ConditionalOnWebApplication
@EnableConfigurationProperties(SwaggerProperties.class)
@EnableSwagger2
@Import(BeanValidatorPluginsConfiguration.class)
public class DocAutoConfiguration {

    @Autowired
    private SwaggerProperties properties;

    @Bean
    public Docket allDocket() {
        // Each Docket method calls swaggerSdk() directly; because the class is a proxied
        // @Configuration, every such call returns the one container-managed SwaggerSdk bean, not a
        // new instance. This group passes an empty path string.
        return swaggerSdk().getDocket("ALL接口", "");
    }

    @Bean
    public Docket adminDocket() {
        return swaggerSdk().getDocket("管理员", "/admin");
    }

    @Bean
    public Docket userDocket() {
        return swaggerSdk().getDocket("个人用户", "/user");
    }

    @Bean
    public Docket baseDocket() {
        return swaggerSdk().getDocket("公共接口", "/base");
    }

    @Bean
    public Docket callbackDocket() {
        return swaggerSdk().getDocket("回调接口", "/callback");
    }

    @Bean
    public ApiInfo apiInfo() {
        // Title, description and version are read once when the bean is created, so later property
        // changes do not reach the header.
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
        // Registered only when at least the first resource url is set; @Primary makes it win over
        // springfox's own provider, and the method reference re-reads the configured list on each
        // call.
        return properties::getResources;
    }

    @Bean
    public SwaggerSdk swaggerSdk() {
        return new SwaggerSdk();
    }
}
