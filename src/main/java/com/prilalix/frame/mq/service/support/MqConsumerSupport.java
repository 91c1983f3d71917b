/*
 * Starts one RabbitMQ listener container per MqConsumer bean after injection and stops them all on
 * shutdown. Each container listens on its consumer's queue, converts each message with the
 * RabbitTemplate's converter and passes the result to onMessage.
 */
package com.prilalix.frame.mq.service.support;

import com.prilalix.frame.mq.service.MqConsumer;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.MessageListenerContainer;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.Lifecycle;

public class MqConsumerSupport {

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Autowired(required = false)
    private List<MqConsumer> mqConsumerList;

    /**
     * Stays null when there are no consumers. The containers are not Spring beans, so their start
     * and stop happen only here.
     */
    private List<MessageListenerContainer> containerList;

    @PostConstruct
    public void initialize() {
        if (mqConsumerList != null) {
            containerList = mqConsumerList.stream().map(this::getContainer).collect(Collectors.toList());
            containerList.forEach(Lifecycle::start);
        }
    }

    @PreDestroy
    protected void destroy() {
        if (containerList != null) {
            containerList.forEach(Lifecycle::stop);
        }
    }

    protected MessageListenerContainer getContainer(MqConsumer mqConsumer) {
        // Shares the template's connection factory, so listeners and sends use the same broker
        // settings.
        SimpleMessageListenerContainer container = new SimpleMessageListenerContainer(rabbitTemplate.getConnectionFactory());
        container.setQueueNames(mqConsumer.getQueueName());
        container.setMessageListener(m -> {
            Object o = rabbitTemplate.getMessageConverter().fromMessage(m);
            mqConsumer.onMessage(o);
        });
        return container;
    }

}
