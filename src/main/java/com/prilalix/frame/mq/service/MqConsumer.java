package com.prilalix.frame.mq.service;

/**
 * 消费者, each implementing bean gets its own listener container on its queue.
 */
public interface MqConsumer<T> extends MqRegister {

    /**
     * 消费消息
     *
     * @param data 对象
     */
    void onMessage(T data);
}
