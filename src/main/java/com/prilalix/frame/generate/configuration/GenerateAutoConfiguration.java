package com.prilalix.frame.generate.configuration;

import com.prilalix.frame.filter.configuration.IpFilterProperties;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 生成配置
 */
@Configuration
@EnableConfigurationProperties(value = {IpFilterProperties.class})
@ComponentScan(value = {"com.prilalix.frame.generate"}, lazyInit = false)
public class GenerateAutoConfiguration {
}
