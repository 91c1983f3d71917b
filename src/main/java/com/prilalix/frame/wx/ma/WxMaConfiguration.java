/*
 * Builds one WxMaService per configured mini program at startup, each backed by a Redis config
 * storage, and registers them in a static map keyed by appid. getMaService looks a service up by
 * appid and works only after init has filled the map. defaultWxMaService exposes the first
 * configured service as a Spring bean.
 */
package com.prilalix.frame.wx.ma;

import cn.binarywang.wx.miniapp.api.WxMaService;
import cn.binarywang.wx.miniapp.api.impl.WxMaServiceImpl;

import com.prilalix.frame.core.FrameException;
import com.prilalix.frame.redis.RedisSdk;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(WxMaProperties.class)
public class WxMaConfiguration {

    @Autowired
    private WxMaProperties properties;
    @Autowired
    private RedisSdk redisSdk;
    /**
     * Static so getMaService can be called without injection; it is filled once, by init.
     */
    private static LinkedHashMap<String, WxMaService> maServices = new LinkedHashMap<>();

    public static WxMaService getMaService(String appid) {
        WxMaService wxService = maServices.get(appid);
        // An unknown appid throws instead of returning null, so callers never receive a missing
        // service.
        if (wxService == null) {
            throw new IllegalArgumentException(String.format("未找到对应appid=[%s]的配置，请核实！", appid));
        }

        return wxService;
    }

    @PostConstruct
    public void init() {
        List<WxMaProperties.Config> configs = this.properties.getConfigs();
        // Startup stops when no mini program is configured.
        if (configs == null || configs.isEmpty()) {
            throw new FrameException("wechat.ma.configs 配置不能留空,请至少配置一个小程序 appId");
        }

        // A repeated appid makes toMap throw, stopping startup rather than silently dropping a
        // config; the LinkedHashMap keeps the config order.
        maServices.putAll(configs.stream().map(it -> {
            // Token and ticket lifetimes come from the top-level properties and are shared by
            // every app, while credentials come from each config entry.
            RedisMaConfigStorage config = new RedisMaConfigStorage(redisSdk, properties.getAccessTokenExpire(), properties.getTicketExpire(), properties.getCardTicketExpire());

            config.setAppid(it.getAppid());
            config.setSecret(it.getSecret());
            config.setToken(it.getToken());
            config.setAesKey(it.getAesKey());
            config.setMsgDataFormat(it.getMsgDataFormat());

            WxMaService service = new WxMaServiceImpl();
            service.setWxMaConfig(config);
            return service;
        }).collect(Collectors.toMap((WxMaService s) -> s.getWxMaConfig().getAppid(), service -> service, (WxMaService x, WxMaService y) -> {
            throw new IllegalStateException("Duplicate key " + x.getWxMaConfig().getAppid());
        }, LinkedHashMap::new)));
    }

    /**
     * With several configs this returns the first configured one; callers needing a specific appid
     * should use getMaService.
     */
    @Bean
    public WxMaService defaultWxMaService(){
        return maServices.values().stream().findFirst().orElse(null);
    }

}
