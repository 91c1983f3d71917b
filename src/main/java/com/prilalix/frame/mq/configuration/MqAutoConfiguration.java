/*
 * Supplies the RabbitMQ defaults after Spring Boot's Rabbit auto-configuration, so RabbitTemplate
 * and AmqpAdmin already exist. The defaults are the MqSdk used by producers, the JSON converter,
 * the support bean that declares queues and the one that starts consumer listeners. Every bean is
 * conditional on a missing bean, so an application bean of the same type takes its place.
 */
package com.prilalix.frame.mq.configuration;

import com.prilalix.frame.mq.service.MqSdk;
import com.prilalix.frame.mq.service.impl.MqSdkImpl;
import com.prilalix.frame.mq.service.support.MqConsumerSupport;
import com.prilalix.frame.mq.service.support.MqRegisterSupport;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.amqp.RabbitAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@AutoConfigureAfter(RabbitAutoConfiguration.class)
public class MqAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    MqSdk mqSdk() {
        return new MqSdkImpl();
    }

    /**
     * 消息以 JSON 收发（RabbitTemplate 取用此转换器），消费者按消息头中的类型转换回发送的对象；
     * 默认的 Java 序列化转换器拒绝反序列化 java.lang/java.util 以外的类
     */
    @Bean
    @ConditionalOnMissingBean
    MessageConverter mqMessageConverter(ObjectMapper objectMapper) {
        // Uses the application's ObjectMapper, so its Jackson settings apply to message bodies
        // too.
        return new Jackson2JsonMessageConverter(objectMapper);
    }

    @Bean
    @ConditionalOnMissingBean
    MqRegisterSupport mqRegisterImpl() {
        return new MqRegisterSupport();
    }

    @Bean
    @ConditionalOnMissingBean
    MqConsumerSupport mqConsumerImpl() {
        return new MqConsumerSupport();
    }
}
