package com.prilalix.frame.mq.service;

/**
 * Messages go out as objects; conversion to bytes is left to the implementation.
 */
public interface MqSdk {

    /**
     * @param exchange 交换机名字
     * @param bindingKey bidning key
     * @param message 消息
     */
    void send(String exchange, String bindingKey, Object message);

    /**
     * @param queueName 队列名字
     * @param message 消息内容
     */
    void send(String queueName, Object message);
}
