package com.prilalix.frame.mail.configuration;

import com.prilalix.frame.mail.service.MailSdk;
import com.prilalix.frame.mail.service.impl.MailSdkImpl;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.mail.javamail.JavaMailSender;

@Configuration
public class MailAutoConfiguration {

    /**
     * Created only when a JavaMailSender bean exists and the application hasn't defined its own
     * MailSdk.
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnBean(value = JavaMailSender.class)
    MailSdk mailSdk() {
        return new MailSdkImpl();
    }
}
