package com.prilalix.frame;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.data.redis.repository.configuration.EnableRedisRepositories;

/**
 * Every scan is rooted at com.prilalix.frame, so entities, components, JPA and Redis repositories
 * outside this package are not picked up here.
 */
@Configuration
@EntityScan("com.prilalix.frame")
@ComponentScan(basePackages = "com.prilalix.frame")
@EnableJpaRepositories(basePackages = "com.prilalix.frame")
@EnableRedisRepositories(basePackages = "com.prilalix.frame")
public class FrameAutoConfiguration {
}
