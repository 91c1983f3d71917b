package com.prilalix.frame.sms;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(AliyunSmsProperties.class)
public class SmsConfiguration {

    @Bean
    @ConditionalOnMissingBean(SmsSdk.class)
    public SmsSdk aliyunSmsSdk(AliyunSmsProperties properties) {
        // Built from the bound frame.sms.aliyun properties only when no other SmsSdk bean (such as
        // the scanned service.impl.AliyunSmsSdk) exists.
        return new AliyunSmsSdk(properties);
    }
}
