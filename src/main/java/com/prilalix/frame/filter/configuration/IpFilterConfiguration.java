/*
 * Enables binding of frame.filter.ip settings into an IpFilterProperties bean for the IP filter to
 * inject.
 */
package com.prilalix.frame.filter.configuration;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(IpFilterProperties.class)
public class IpFilterConfiguration {
}
