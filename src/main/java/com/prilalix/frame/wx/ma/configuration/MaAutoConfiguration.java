/*
 * Builds one WxMaService for each configured mini program when the first config's app-id is
 * present, and backs each with RedisMaConfigStorage so that tokens and tickets live in Redis. At
 * startup init fills a static appid-to-service map. getMaService looks services up in that map
 * statically, and defaultWxMaService exposes the first one as a Spring bean.
 */
package com.prilalix.frame.wx.ma.configuration;

import cn.binarywang.wx.miniapp.api.WxMaService;
import cn.binarywang.wx.miniapp.api.impl.WxMaServiceImpl;
import cn.binarywang.wx.miniapp.config.WxMaInMemoryConfig;

import com.prilalix.frame.core.exception.FrameException;
import com.prilalix.frame.redis.service.RedisSdk;
import com.prilalix.frame.wx.WechatUserSdk;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "frame.wx.ma.configs[0].app-id")
@EnableConfigurationProperties({MaProperties.class})
@ComponentScan(value = "com.prilalix.frame.wx.ma", lazyInit = false)
public class MaAutoConfiguration {
    @Autowired
    private MaProperties properties;
    @Autowired
    private RedisSdk redisSdk;
    // Static so that getMaService can be called without a bean reference; it stays empty until
    // init has run.
    private static LinkedHashMap<String, WxMaService> maServices = new LinkedHashMap<>();

    public static WxMaService getMaService(String appid) {
        WxMaService wxService = maServices.get(appid);

        if (wxService == null) {
            // An unknown appid fails at once instead of returning null.
            throw new IllegalArgumentException(String.format("未找到对应appid=[%s]的配置，请核实！", appid));
        }

        return wxService;
    }

    @PostConstruct
    public void init() {
        List<MaProperties.Config> configs = this.properties.getConfigs();

        // A null or empty list is rejected here, even though the class condition only checks that
        // configs[0].app-id is set.
        if (configs == null || configs.isEmpty()) {
            throw new FrameException("wechat.ma.configs 配置不能留空,请至少配置一个小程序 appId");
        }

        // toMap throws on two configs with the same appid, so duplicate appids stop startup; it fills
        // a LinkedHashMap in config order.
        maServices.putAll(configs.stream().map(it -> {
            // Every storage shares the same three expiry durations from the properties; only the
            // appid-specific fields set below differ.
            WxMaInMemoryConfig config = new RedisMaConfigStorage(redisSdk, properties.getAccessTokenExpire(), properties.getTicketExpire(), properties.getCardTicketExpire());
            config.setAppid(it.getAppId());
            config.setSecret(it.getSecret());
            config.setToken(it.getToken());
            config.setAesKey(it.getAesKey());
            config.setMsgDataFormat(it.getMsgDataFormat());

            WxMaService service = new WxMaServiceImpl();
            service.setWxMaConfig(config);
            return service;
        }).collect(Collectors.toMap((WxMaService s) -> s.getWxMaConfig().getAppid(), a -> a, (WxMaService x, WxMaService y) -> {
            throw new IllegalStateException("Duplicate key " + x.getWxMaConfig().getAppid());
        }, LinkedHashMap::new)));
    }

    // Registered only when the application defines no WechatUserSdk of its own.
    @Bean
    @ConditionalOnMissingBean
    WechatUserSdk wechatUserSdk() {
        return new WechatUserSdk();
    }

    // Spring finishes this configuration object, including init, before it calls the bean methods,
    // so the map is already filled when this runs.
    @Bean
    public WxMaService defaultWxMaService() {
        // With several configs this returns the first configured one; it is null if the map is
        // empty.
        return maServices.values().stream().findFirst().orElse(null);
    }

}
