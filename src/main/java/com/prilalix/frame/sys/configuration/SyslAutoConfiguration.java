/*
 * Registers the sys module: it eagerly scans com.prilalix.frame.sys for beans, JPA entities from
 * its entity package and Spring Data repositories from its dao package.
 */
package com.prilalix.frame.sys.configuration;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

@Configuration
@ComponentScan(value = "com.prilalix.frame.sys", lazyInit = false)
@EntityScan("com.prilalix.frame.sys.entity")
@EnableJpaRepositories(value = {"com.prilalix.frame.sys.dao"})
public class SyslAutoConfiguration {

}
