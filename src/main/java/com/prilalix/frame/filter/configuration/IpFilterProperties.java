/*
 * Binds frame.filter.ip settings: more than quantity requests from one IP within flushTime block
 * that IP for limitTime; pathPatterns is comma-separated.
 */
package com.prilalix.frame.filter.configuration;

import java.time.Duration;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "frame.filter.ip")
@Data
public class IpFilterProperties {
    private Duration flushTime = Duration.ofSeconds(5);
    private int quantity = 35;
    private Duration limitTime = Duration.ofMinutes(10);
    private String pathPatterns ="/base/**,/user/**";
}
