/*
 * Base class for deploying as a WAR. A concrete subclass becomes the Spring application source.
 */
package com.prilalix.frame.core.configuration;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

/**
 * 通用部署配置 Initializer, 用于部署配置 启动spring  定位到class
 */
public abstract class GenericServletInitializer extends SpringBootServletInitializer {

    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder builder) {
        // getClass() is the concrete subclass, so its annotations and package decide what the
        // application configures and scans.
        return builder.sources(this.getClass());
    }
}
