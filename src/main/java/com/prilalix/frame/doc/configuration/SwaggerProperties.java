package com.prilalix.frame.doc.configuration;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

import springfox.documentation.swagger.web.SwaggerResource;

/**
 * Swagger文档配置
 */
@Data
@ConfigurationProperties("frame.swagger.api.doc")
public class SwaggerProperties {
    /**
     * 文档标题
     */
    private String title = "API文档";
    /**
     * 文档说明
     */
    private String description = "";
    /**
     * 文档版本
     */
    private String version = "1.0";
    /**
     * 扫描接口的包，多个以逗号分隔
     */
    private String basePackage = "com.prilalix";
    /**
     * 外部文档资源（配置后替换默认的资源列表）
     */
    private List<SwaggerResource> resources = new ArrayList<>();
}
