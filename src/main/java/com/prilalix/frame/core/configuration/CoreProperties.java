/*
 * Holds the settings bound under the "frame.core" prefix.
 */
package com.prilalix.frame.core.configuration;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 功能：核心配置Bean
 *
 */
@Data
@ConfigurationProperties("frame.core")
public class CoreProperties {

    /**
     * 是否是测试环境
     */
    private Boolean isDebug;

    /**
     * Default used when no "frame.core.origin" value is configured.
     */
    private String origin="http://localhost:8080";

}
