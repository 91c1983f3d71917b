/*
 * Auto-configuration for the core module that enables core properties, scans the core package with
 * eager initialization, and turns on scheduling, async execution and retry.
 */
package com.prilalix.frame.core.configuration;

import com.prilalix.frame.core.utils.SpringUtils;

import org.springframework.beans.BeansException;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableConfigurationProperties({CoreProperties.class})
@ComponentScan(value = {"com.prilalix.frame.core"},
        lazyInit = false)
@EnableScheduling
@EnableAsync
@EnableRetry
public class CoreAutoConfiguration implements ApplicationContextAware {

    // Spring calls this once the context is ready. It passes the context to SpringUtils so static
    // helpers can look up beans. Code that uses SpringUtils before this configuration bean is
    // created has no context to use.
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        SpringUtils.setApplicationContext(applicationContext);
    }
}
