/*
 * Eagerly scans com.prilalix.frame.upload and binds UploadProperties from frame.upload, so the
 * upload controller and SDK beans get their directory and URL settings.
 */
package com.prilalix.frame.upload.configuration;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@ComponentScan(value = {"com.prilalix.frame.upload"},lazyInit = false)
@EnableConfigurationProperties(UploadProperties.class)
public class UploadAutoConfiguration implements WebMvcConfigurer {
}
