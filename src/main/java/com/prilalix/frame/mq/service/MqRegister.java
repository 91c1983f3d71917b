/*
 * The queue name feeds queue declaration, consumer listeners and producer sends.
 */
package com.prilalix.frame.mq.service;

public interface MqRegister {

    /**
     * 获取队列名,每个继承此接口的类,必须实现此方法
     *
     * @return 队列名
     */
    String getQueueName();

}
