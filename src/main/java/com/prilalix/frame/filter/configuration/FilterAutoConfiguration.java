package com.prilalix.frame.filter.configuration;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 过滤配置
 */
@Configuration
@EnableConfigurationProperties(value = {IpFilterProperties.class})
@ComponentScan(value = {"com.prilalix.frame.filter"}, lazyInit = false)
public class FilterAutoConfiguration {
}
