/*
 * Turns on the SMS module only when frame.sms.aliyun.access-key-id is set and not "false". It
 * binds AliyunSmsProperties and eagerly scans com.prilalix.frame.sms for beans.
 */
package com.prilalix.frame.sms.configuration;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "frame.sms.aliyun.access-key-id")
@EnableConfigurationProperties(AliyunSmsProperties.class)
@ComponentScan(value = "com.prilalix.frame.sms",lazyInit = false)
public class SmsAutoConfiguration {

}
