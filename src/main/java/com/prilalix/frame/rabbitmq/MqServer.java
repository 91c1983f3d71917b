package com.prilalix.frame.rabbitmq;

/**
 * RabbitMQ消息推送工具类
 */
public interface MqServer {


    /**
     * 发送消息
     *
     * @param exchange   交换机
     * @param routingKey 路由键
     * @param data       数据
     */
    void send(String exchange, String routingKey, Object data);


    /**
     * 发送消息
     *
     * @param queue 队列
     * @param data  数据
     */
    void send(String queue, Object data);
}
