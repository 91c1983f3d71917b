/*
 * Tests MqSdk sends and queue registration against RabbitMQ through Spring AMQP. Register and
 * OrderService are Spring components implementing MqRegister and MqService, and their queues are
 * expected to exist once the context has started. OrderService both sends with sendMessage and
 * collects delivered orders in a blocking queue. The first test uses a throwaway queue bound to
 * amq.direct to check both a direct send and an exchange-routed send, then deletes that queue.
 */
package com.prilalix.frame.mq;

import static org.assertj.core.api.Assertions.assertThat;

import com.prilalix.frame.mq.service.MqRegister;
import com.prilalix.frame.mq.service.MqSdk;
import com.prilalix.frame.mq.service.MqService;

import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.stereotype.Component;

@SpringBootTest
class MqSdkTest {
    /**
     * 每次运行一个新队列名，测试结束时删除
     */
    static final String REGISTER_QUEUE = "frame.test.register." + UUID.randomUUID();

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Order implements Serializable {
        private String id;
        private int amount;
    }

    /**
     * 只声明队列
     */
    @Component
    static class Register implements MqRegister {
        @Override
        public String getQueueName() {
            return REGISTER_QUEUE;
        }
    }

    /**
     * 同一队列的生产者与消费者，收到的对象存入 received
     */
    @Component
    static class OrderService implements MqService<Order> {
        /**
         * A thread-safe queue, because onMessage is called by the listener while the test thread
         * polls.
         */
        final BlockingQueue<Order> received = new LinkedBlockingQueue<>();

        @Override
        public String getQueueName() {
            return "frame.test.order";
        }

        @Override
        public void onMessage(Order data) {
            received.add(data);
        }
    }

    @Autowired
    private MqSdk mqSdk;
    @Autowired
    private AmqpAdmin amqpAdmin;
    @Autowired
    private RabbitTemplate rabbitTemplate;
    @Autowired
    private OrderService orderService;

    @Test
    void sendsToQueueAndThroughExchange() {
        // A non-durable queue with a random name keeps messages from other runs out of this test;
        // declareQueue returns that name.
        String queue = amqpAdmin.declareQueue(new Queue("frame.test.sdk." + UUID.randomUUID(), false));
        // Binding routing key key-<queue> makes a send to amq.direct with that key arrive in the
        // same queue.
        amqpAdmin.declareBinding(new Binding(queue, Binding.DestinationType.QUEUE, "amq.direct", "key-" + queue, null));

        mqSdk.send(queue, "直接入队");
        // receiveAndConvert waits up to 5000 ms and returns null if nothing arrives.
        assertThat(rabbitTemplate.receiveAndConvert(queue, 5000)).isEqualTo("直接入队");
        mqSdk.send("amq.direct", "key-" + queue, new Order("e", 2));
        assertThat(rabbitTemplate.receiveAndConvert(queue, 5000)).isEqualTo(new Order("e", 2));
        amqpAdmin.deleteQueue(queue);
    }

    @Test
    void registersQueuesAtStartAndConsumerReceivesWhatProducerSent() throws InterruptedException {
        // Both queues must exist right after startup, before any message has been sent.
        assertThat(amqpAdmin.getQueueProperties(REGISTER_QUEUE)).isNotNull();
        assertThat(amqpAdmin.getQueueProperties("frame.test.order")).isNotNull();
        amqpAdmin.deleteQueue(REGISTER_QUEUE);

        Order order = new Order(UUID.randomUUID().toString(), 3);
        orderService.sendMessage(order);
        Order got;
        // The order queue name is fixed, so earlier messages may come first; the loop skips orders
        // that differ and ends on the match or on a 10 s timeout that yields null and fails the
        // assertion.
        do {
            got = orderService.received.poll(10, TimeUnit.SECONDS);
        } while (got != null && !got.equals(order));
        assertThat(got).isEqualTo(order);
    }
}
