/*
 * Builds the WeChat official account beans: the template-message queue, a WxMpService holding one
 * Redis-backed config storage per configured account, and a message router that dispatches
 * incoming messages to the WechatMpMsgHandler beans. The queue uses the same property the MQ
 * consumer listens on.
 */
package com.prilalix.frame.wx.mp.configuration;

import com.prilalix.frame.core.FrameException;
import com.prilalix.frame.core.utils.StringUtils;
import com.prilalix.frame.redis.service.RedisSdk;
import com.prilalix.frame.wx.mp.WechatMpMsgHandler;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.chanjar.weixin.mp.api.WxMpConfigStorage;
import me.chanjar.weixin.mp.api.WxMpInMemoryConfigStorage;
import me.chanjar.weixin.mp.api.WxMpMessageRouter;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.api.impl.WxMpServiceImpl;

import org.springframework.amqp.core.Queue;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @description 微信服务配置
 **/
@Configuration
@EnableConfigurationProperties(WxMpProperties.class)
public class WxMpConfiguration {

    @Autowired
    private WxMpProperties properties;

    @Bean
    public Queue wxTemplateMsgQueue(){
        // Declares a Queue bean named by the templateQueue property, the same name the
        // template-message listener consumes.
        return new Queue(properties.getTemplateQueue());
    }

    @Bean
    public WxMpService wxMpService(RedisSdk redisSdk) {
        List<WxMpProperties.MpConfig> configs = this.properties.getConfigs();
        // A missing list fails startup. An empty list passes and yields a service with no
        // storages.
        if (configs == null) {
            throw new FrameException("wechat.mp.configs 配置不能留空,请至少配置一个公众号 appId");
        }
        /**
         * 多个公众号配置信息
         */
        Map<String, WxMpConfigStorage> storages = configs.stream()
                .map(a -> {
                    RedisConfigStorage configStorage = new RedisConfigStorage(redisSdk, properties.getAccessTokenExpire(), properties.getTicketExpire());
                    // setAppId also builds this storage's Redis access-token key, which keeps each
                    // account's tokens under separate keys.
                    configStorage.setAppId(a.getAppId());
                    configStorage.setSecret(a.getSecret());
                    configStorage.setToken(a.getToken());
                    configStorage.setAesKey(a.getAesKey());
                    return configStorage;
                }).collect(Collectors.toMap(WxMpInMemoryConfigStorage::getAppId, a -> a, (o, n) -> o));
        WxMpService service = new WxMpServiceImpl();
        service.setMultiConfigStorages(storages);
        return service;
    }

    /**
     * 微信消息处理
     */
    @Bean
    public WxMpMessageRouter messageRouter(WxMpService wxMpService, List<WechatMpMsgHandler> messageHandlers) {
        // Rules are registered in ascending getOrder; for example, handlers with orders 2 and 1
        // register the order-1 rule first.
        final WxMpMessageRouter newRouter = new WxMpMessageRouter(wxMpService);

        // 将所有的处理器添加到 WxMpMessageRouter 中，并按顺序处理
        messageHandlers.stream().sorted(Comparator.comparingInt(WechatMpMsgHandler::getOrder)).forEach(it -> {
            // A blank msgType makes an asynchronous catch-all rule. A msgType of event, in any
            // case, makes a synchronous rule that also matches the event name. Any other type
            // matches on msgType only. next() lets a message go on to match later rules.
            if (StringUtils.isBlank(it.getMsgType())) {
                newRouter.rule().async(true).handler(it).next();
            } else if ("event".equalsIgnoreCase(it.getMsgType())) {
                newRouter.rule().async(false).msgType(it.getMsgType()).event(it.getEvent()).handler(it).next();
            } else {
                newRouter.rule().async(false).msgType(it.getMsgType()).handler(it).next();
            }
        });

        return newRouter;
    }

}
