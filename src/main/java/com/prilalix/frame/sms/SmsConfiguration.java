package com.prilalix.frame.sms;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(AliyunSmsProperties.class)
public class SmsConfiguration {

    @Bean
    public SmsSdk aliyunSmsSdk(AliyunSmsProperties properties) {
        // The only SmsSdk bean, built from the bound frame.aliyun.sms properties.
        return new AliyunSmsSdk(properties);
    }
}
