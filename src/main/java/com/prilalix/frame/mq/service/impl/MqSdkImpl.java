/*
 * Publishes messages to RabbitMQ through the injected AmqpTemplate. The template converts each
 * message object with its message converter before sending.
 */
package com.prilalix.frame.mq.service.impl;

import com.prilalix.frame.mq.service.MqSdk;

import org.springframework.amqp.core.AmqpTemplate;
import org.springframework.beans.factory.annotation.Autowired;

public class MqSdkImpl implements MqSdk {

    @Autowired
    private AmqpTemplate amqpTemplate;

    @Override
    public void send(String exchange, String bindingKey, Object message) {
        amqpTemplate.convertAndSend(exchange, bindingKey, message);
    }

    /**
     * With no exchange given, the template's own default exchange is used and the queue name
     * becomes the routing key; on the broker's default exchange that routes straight to the queue
     * of that name.
     */
    @Override
    public void send(String queueName, Object message) {
        amqpTemplate.convertAndSend(queueName, message);
    }
}
