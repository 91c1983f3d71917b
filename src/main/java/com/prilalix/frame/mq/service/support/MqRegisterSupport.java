/*
 * After injection, declares a queue through AmqpAdmin for the queue name of every MqRegister bean,
 * which covers producers and consumers alike.
 */
package com.prilalix.frame.mq.service.support;

import com.prilalix.frame.mq.service.MqRegister;

import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Queue;
import org.springframework.beans.factory.annotation.Autowired;

public class MqRegisterSupport {

    @Autowired
    private AmqpAdmin amqpAdmin;

    @Autowired(required = false)
    private List<MqRegister> mqRegisterList;

    @PostConstruct
    public void initialize() {
        if (mqRegisterList!=null) {
            // distinct declares a name shared by several beans only once.
            mqRegisterList.stream().map(MqRegister::getQueueName)
                    .distinct().map(Queue::new).forEach(amqpAdmin::declareQueue);
        }
    }

}
