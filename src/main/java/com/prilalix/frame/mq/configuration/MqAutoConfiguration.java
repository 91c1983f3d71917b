package com.prilalix.frame.mq.configuration;

import com.prilalix.frame.mq.service.MqSdk;
import com.prilalix.frame.mq.service.impl.MqSdkImpl;
import com.prilalix.frame.mq.service.support.MqConsumerSupport;
import com.prilalix.frame.mq.service.support.MqRegisterSupport;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.amqp.RabbitAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Runs after the Rabbit auto-configuration so the RabbitTemplate and AmqpAdmin it creates can be
 * injected into the support beans.
 */
@Configuration
@AutoConfigureAfter(RabbitAutoConfiguration.class)
public class MqAutoConfiguration {

    /**
     * Each bean below backs off if the application supplies its own.
     */
    @Bean
    @ConditionalOnMissingBean
    MqSdk mqSdk() {
        return new MqSdkImpl();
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
