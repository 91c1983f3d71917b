/*
 * Registers the messaging SDK implementation as a bean and declares one queue. The queue's name is
 * bound from the frame.rabbitmq prefix, or is "defaultQueue" when no value is set.
 */
package com.prilalix.frame.rabbitmq;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * <p>
 *  RabbitMQ的配置类
 * </p>
 */
@Configuration
@EnableConfigurationProperties(RabbitmqProperties.class)
@Import({MqSdkImpl.class})
public class RabbitmqConfiguration {

    @Autowired
    private RabbitmqProperties properties;

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Autowired
    private ObjectMapper objectMapper;

    // 定义默认队列
    @Bean
    public Queue defaultQueue() {
        // Queue(name) builds a durable, non-exclusive queue that is not auto-deleted; the broker
        // only gets it when a RabbitAdmin in the context declares queue beans.
        return new Queue(properties.getBindQueue());
    }
}
