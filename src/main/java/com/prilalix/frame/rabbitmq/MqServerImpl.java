/*
 * Both send overloads hand the payload straight to the injected AmqpTemplate, which converts it to
 * a message and publishes it either to the given exchange and routing key or to the template's
 * default exchange using the queue argument as the routing key.
 */
package com.prilalix.frame.rabbitmq;

import org.springframework.amqp.core.AmqpTemplate;
import org.springframework.beans.factory.annotation.Autowired;

public class MqServerImpl implements MqServer {

    @Autowired
    private AmqpTemplate amqpTemplate;

    @Override
    public void send(String exchange, String routingKey, Object data) {
        amqpTemplate.convertAndSend(exchange, routingKey, data);
    }

    @Override
    public void send(String queue, Object data) {
        amqpTemplate.convertAndSend(queue, data);
    }

}
