/*
 * Wires the WeChat official account module once the first configured app-id property is present.
 * It builds one WxMpService holding a Redis-backed config storage for each configured account. It
 * also builds a message router whose rules come from every MpMsgHandler bean, sorted by order. The
 * router is built on that service, so both share the same accounts.
 */
package com.prilalix.frame.wx.mp.configuration;

import com.prilalix.frame.core.exception.FrameException;
import com.prilalix.frame.core.utils.StringUtils;
import com.prilalix.frame.redis.service.RedisSdk;
import com.prilalix.frame.wx.WechatUserSdk;
import com.prilalix.frame.wx.mp.service.MpMsgHandler;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.chanjar.weixin.mp.api.WxMpConfigStorage;
import me.chanjar.weixin.mp.api.WxMpInMemoryConfigStorage;
import me.chanjar.weixin.mp.api.WxMpMessageRouter;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.api.impl.WxMpServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

@Configuration
@ConditionalOnProperty(name = "frame.wx.mp.configs[0].app-id")
@EnableConfigurationProperties(MpProperties.class)
@ComponentScan(value = "com.prilalix.frame.wx.mp", lazyInit = false)
@EntityScan(value = {"com.prilalix.frame.wx.mp.entity", "com.prilalix.frame.wx.mp.enums"})
@EnableJpaRepositories(value = "com.prilalix.frame.wx.mp.dao")
public class MpAutoConfiguration {

    @Autowired
    private MpProperties properties;

    // Created only when no other WechatUserSdk bean exists, so an application can supply its own.
    @Bean
    @ConditionalOnMissingBean
    WechatUserSdk wechatUserSdk() {
        return new WechatUserSdk();
    }

    // Keys each storage by appId, and when two configs share an appId the first one is kept. A
    // null configs list fails startup with a FrameException.
    @Bean
    WxMpService wxMpService(RedisSdk redisSdk) {

        List<MpProperties.MpConfig> configs = this.properties.getConfigs();
        if (configs == null) {
            throw new FrameException("wechat.mp.configs 配置不能留空,请至少配置一个公众号 appId");
        }

        Map<String, WxMpConfigStorage> configStorages = configs.stream()
                .map(config -> {
                    // Every account gets the same access token and ticket expiry from the
                    // top-level properties; only appId, secret, token and aesKey differ per
                    // account.
                    RedisConfigStorage configStorage =
                            new RedisConfigStorage(redisSdk, this.properties.getAccessTokenExpire(), this.properties.getTicketExpire());
                    configStorage.setAppId(config.getAppId());
                    configStorage.setSecret(config.getSecret());
                    configStorage.setToken(config.getToken());
                    configStorage.setAesKey(config.getAesKey());
                    return configStorage;
                }).collect(
                        Collectors.toMap(WxMpInMemoryConfigStorage::getAppId, storage -> storage,
                                (o, n) -> o));

        WxMpService service = new WxMpServiceImpl();
        service.setMultiConfigStorages(configStorages);
        return service;
    }

    @Bean
    WxMpMessageRouter messageRouter(WxMpService wxMpService, List<MpMsgHandler> messageHandlers) {
        // Rules are added in ascending getOrder, so a handler with order 1 is tried before one
        // with order 5. Equal orders keep their list order because sorted is stable on an ordered
        // stream.
        WxMpMessageRouter newRouter = new WxMpMessageRouter(wxMpService);

        // 按顺序添加事件的处理
        messageHandlers.stream()
                .sorted(Comparator.comparingInt(MpMsgHandler::getOrder))
                .forEach(i -> {
                    // A handler with a blank msgType becomes a catch-all rule run asynchronously,
                    // so it sees every message but does not supply the reply.
                    if (StringUtils.isBlank(i.getMsgType())) {
                        newRouter.rule().async(true).handler(i).next();
                    } else if ("event".equalsIgnoreCase(i.getMsgType())) {
                        // Event handlers match on both msgType and the event name. next() lets
                        // later matching rules run after this one.
                        newRouter.rule().async(false).msgType(i.getMsgType()).event(i.getEvent()).handler(i).next();
                    } else {
                        newRouter.rule().async(false).msgType(i.getMsgType()).handler(i).next();
                    }
                });
        return newRouter;
    }
}
