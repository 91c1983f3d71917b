/*
 * Builds one WxCpService per configured WeCom app at startup and keeps them in a static map keyed
 * by agent id, in configuration order. Each service gets its own Redis-backed config storage,
 * sharing the corp id and expiry settings. The first app's service is also the default bean, and
 * static lookups by agent id only work after initServices has run.
 */
package com.prilalix.frame.wx.cp;

import com.prilalix.frame.core.FrameException;
import com.prilalix.frame.redis.RedisSdk;

import java.util.LinkedHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import me.chanjar.weixin.cp.api.WxCpService;
import me.chanjar.weixin.cp.api.impl.WxCpServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * WxCpService use instance.
 */
@Configuration
@EnableConfigurationProperties(WxCpProperties.class)
public class WxCpConfiguration {

    @Autowired
    private WxCpProperties properties;

    @Autowired
    private RedisSdk redisSdk;

    private static LinkedHashMap<Integer, WxCpService> cpServices = new LinkedHashMap<>();

    /**
     * Returns null for an agent id with no configured app.
     */
    public static WxCpService getCpService(Integer agentId) {
        return cpServices.get(agentId);
    }

    @PostConstruct
    public void initServices() {
        // Startup fails when no app is configured.
        if (properties.getConfigs() == null || properties.getConfigs().isEmpty()) {
            throw new FrameException("wechat.cp.configs 配置不能留空,请至少配置一个agent app");
        }
        // toMap throws on two configs with the same agent id and fills a LinkedHashMap in config order.
        cpServices.putAll(properties.getConfigs()
                .stream()
                .map(a -> {
                    // A fresh storage per app lets each app key its token by its own agent id,
                    // while corp id and lifetimes come from the shared properties.
                    RedisCpConfigStorage configStorage = new RedisCpConfigStorage(redisSdk, properties.getAccessTokenExpire(), properties.getTicketExpire());
                    configStorage.setCorpId(properties.getCorpId());
                    configStorage.setAgentId(a.getAgentId());
                    configStorage.setCorpSecret(a.getSecret());
                    configStorage.setToken(a.getToken());
                    configStorage.setAesKey(a.getAesKey());

                    WxCpService service = new WxCpServiceImpl();
                    service.setWxCpConfigStorage(configStorage);
                    return service;
                }).collect(Collectors.toMap((WxCpService service) -> service.getWxCpConfigStorage().getAgentId(), a -> a, (WxCpService x, WxCpService y) -> {
                    throw new IllegalStateException("Duplicate key " + x.getWxCpConfigStorage().getAgentId());
                }, LinkedHashMap::new)));
    }

    @Bean
    public WxCpService defaultWxCpService() {
        // Spring runs initServices on this configuration before calling its bean methods, so the
        // map is filled here; the first entry is the first configured app.
        return cpServices.values().stream().findFirst().orElse(null);
    }
}
