/*
 * Builds one enterprise WeChat (WeCom) service per configured agent app at startup and keeps them
 * in a static map keyed by agent id, in configured order. Each service gets its own Redis-backed
 * config storage that shares the corp id and the expiry settings. initServices runs after the
 * properties and the Redis client are injected, and it throws if the app list is empty or null or
 * if an agent id repeats. getCpService lets any code look a service up by agent id, and
 * defaultWxCpService exposes the first configured app as a bean.
 */
package com.prilalix.frame.wx.cp.configuration;

import com.prilalix.frame.core.exception.FrameException;
import com.prilalix.frame.redis.service.RedisSdk;
import com.prilalix.frame.wx.WechatUserSdk;

import java.util.LinkedHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import me.chanjar.weixin.cp.api.WxCpService;
import me.chanjar.weixin.cp.api.impl.WxCpServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 企业微信相关配置
 */
@Configuration
@ConditionalOnProperty(name = {"frame.wx.cp.corp-id"})
@EnableConfigurationProperties(CpProperties.class)
@ComponentScan(value = {"com.prilalix.frame.wx.cp"}, lazyInit = false)
public class CpAutoConfiguration {
    @Autowired
    private CpProperties properties;
    @Autowired
    private RedisSdk redisSdk;

    // Static and shared by every instance; it is filled only by initServices, so it stays empty
    // until that has run.
    private static LinkedHashMap<Integer, WxCpService> cpServices = new LinkedHashMap<>();

    // Returns null for an agent id that was not configured, or if it is called before initServices
    // has filled the map.
    public static WxCpService getCpService(Integer agentId) {
        return cpServices.get(agentId);
    }

    @PostConstruct
    public void initServices() {
        // If no apps are configured, CpProperties still holds its default placeholder entry, so
        // this check does not fire; startup then goes on with a single app whose agent id is 0.
        if (properties.getConfigs() == null || properties.getConfigs().isEmpty()) {
            throw new FrameException("wechat.cp.configs 配置不能留空,请至少配置一个agent app");
        }

        cpServices
                .putAll(properties.getConfigs()
                        .stream()
                        .map(a -> {
                            // A new storage per app, so each app gets its own Redis keys from its
                            // corp id and agent id.
                            final RedisCpConfigStorage configStorage = new RedisCpConfigStorage(redisSdk
                                    , properties.getAccessTokenExpire()
                                    , properties.getTicketExpire());

                            configStorage.setCorpId(this.properties.getCorpId());
                            configStorage.setAgentId(a.getAgentId());
                            configStorage.setCorpSecret(a.getSecret());
                            configStorage.setToken(a.getToken());
                            configStorage.setAesKey(a.getAesKey());

                            final WxCpServiceImpl service = new WxCpServiceImpl();
                            service.setWxCpConfigStorage(configStorage);

                            return service;
                        })
                        // A LinkedHashMap keeps the configured order; a repeated agent id stops startup.
                        .collect(Collectors.toMap((WxCpService service) -> service.getWxCpConfigStorage().getAgentId(), a -> a, (WxCpService x, WxCpService y) -> {
                            throw new IllegalStateException("Duplicate key " + x.getWxCpConfigStorage().getAgentId());
                        }, LinkedHashMap::new)));
    }

    @Bean
    @ConditionalOnMissingBean
    WechatUserSdk wechatUserSdk() {
        return new WechatUserSdk();
    }

    /**
     * 默认服务: 取第一个已初始化的应用
     */
    @Bean
    WxCpService defaultWxCpService() {
        // orElse(null) is reached only when the map is empty, which initServices prevents by
        // throwing.
        return cpServices.values().stream().findFirst().orElse(null);
    }

}
