/*
 * Sends to and consumes from the same queue, the one named by getQueueName.
 */
package com.prilalix.frame.mq.service;

public interface MqService<T> extends MqConsumer<T>, MqProducer<T> {
}
