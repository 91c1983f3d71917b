/*
 * Declares a RabbitMQ listener container that reads WxMpTemplateMessage payloads from the
 * configured template queue and sends each one through WechatTemplateSdk. The class is brought in
 * by the WechatMqConsumerEnable annotation's @Import.
 */
package com.prilalix.frame.wx.mp.configuration;

import com.prilalix.frame.wx.mp.service.WechatTemplateSdk;

import me.chanjar.weixin.mp.bean.template.WxMpTemplateMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.MessageListenerContainer;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;

/**
 * @description mq消费配置
 **/
public class WechatMqConsumerConfiguration {

    private static final Logger log = LoggerFactory.getLogger(WechatMqConsumerConfiguration.class);

    @Autowired
    private WxMpProperties properties;

    @Bean
    public MessageListenerContainer wxTemplateMsgListenerContainer(RabbitTemplate rabbitTemplate, WechatTemplateSdk wechatTemplateSdk) {
        SimpleMessageListenerContainer container = new SimpleMessageListenerContainer();
        // Reuses the RabbitTemplate's connection factory and, below, its message converter to
        // decode each incoming message.
        container.setConnectionFactory(rabbitTemplate.getConnectionFactory());
        container.setQueueNames(properties.getTemplateQueue());
        container.setMessageListener(it -> {
            WxMpTemplateMessage message = (WxMpTemplateMessage) rabbitTemplate.getMessageConverter().fromMessage(it);
            // A failed send is only logged at warn. Because the exception does not escape, the
            // listener returns normally for that message.
            try {
                wechatTemplateSdk.sendWxMpTemplateMessage(message);
            } catch (Exception e) {
                log.warn("发送模板消息失败:" + e.getMessage(),e);
            }
        });

        return container;
    }

}
