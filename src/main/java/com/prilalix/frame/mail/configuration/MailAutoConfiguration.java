/*
 * Registers MailSdkImpl only when a JavaMailSender bean exists and no other MailSdk is defined. An
 * application-provided MailSdk therefore replaces it, and without a mail sender no MailSdk is
 * created at all.
 */
package com.prilalix.frame.mail.configuration;

import com.prilalix.frame.mail.service.MailSdk;
import com.prilalix.frame.mail.service.impl.MailSdkImpl;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.mail.MailSenderAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.mail.javamail.JavaMailSender;

// 本类经组件扫描加载，先于自动配置：导入邮件自动配置，使下面的 JavaMailSender 条件能看到它
@Configuration
@Import(MailSenderAutoConfiguration.class)
public class MailAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnBean(value = JavaMailSender.class)
    MailSdk mailSdk() {
        return new MailSdkImpl();
    }
}
