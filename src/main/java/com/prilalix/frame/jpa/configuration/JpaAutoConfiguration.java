/*
 * Spring configuration that scans this module's components, entities and converters, and enables
 * Spring Data repositories in the dao package.
 */
package com.prilalix.frame.jpa.configuration;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.format.FormatterRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * lazyInit false makes the scanned beans be created at startup instead of on first use.
 */
@ComponentScan(value = "com.prilalix.frame.jpa", lazyInit = false)
@Configuration
@EntityScan({"com.prilalix.frame.jpa.entity", "com.prilalix.frame.jpa.converter"})
@EnableJpaRepositories("com.prilalix.frame.jpa.dao")
public class JpaAutoConfiguration implements WebMvcConfigurer {
	@Override
	public void addFormatters(FormatterRegistry registry) {

	}
}
