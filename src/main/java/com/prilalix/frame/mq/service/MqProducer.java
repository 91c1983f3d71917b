package com.prilalix.frame.mq.service;

import com.prilalix.frame.core.utils.SpringUtils;

public interface MqProducer<T> extends MqRegister {

    /**
     * 生产消息
     *
     * @param data 对象
     */
    default void sendMessage(T data) {
        // The MqSdk bean is fetched on every call, so sending needs a started context.
        SpringUtils.getBean(MqSdk.class).send(getQueueName(), data);
    }
}
