/*
 * Activates WeChat Pay only when a merchant id is configured. It then builds a WxPayService from
 * the bound properties and eagerly scans the pay package for its components.
 */
package com.prilalix.frame.wx.pay.configuration;

import com.github.binarywang.wxpay.config.WxPayConfig;
import com.github.binarywang.wxpay.service.WxPayService;
import com.github.binarywang.wxpay.service.impl.WxPayServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 微信支付相关配置
 */
@Configuration
@ConditionalOnProperty(name = "frame.wx.pay.mch-id")
@EnableConfigurationProperties(WxPayProperties.class)
@ComponentScan(value = "com.prilalix.frame.wx.pay", lazyInit = false)
public class WxPayAutoConfiguration {

    @Autowired
    private WxPayProperties properties;

    @Bean
    @ConditionalOnMissingBean
    WxPayService wxPayService() {
        // Copies each property one to one into the SDK config; properties left unset are passed on
        // as null, or as false for the sandbox flag.
        WxPayConfig config = new WxPayConfig();
        config.setAppId(properties.getAppId());
        config.setMchId(properties.getMchId());
        config.setMchKey(properties.getMchKey());
        config.setSubAppId(properties.getSubAppId());
        config.setSubMchId(properties.getSubMchId());
        config.setKeyPath(properties.getKeyPath());
        config.setUseSandboxEnv(properties.isUseSandboxEnv());

        // The config must be set on the service before it is returned, because the service has
        // nothing else to read credentials from.
        WxPayService service = new WxPayServiceImpl();
        service.setConfig(config);
        return service;
    }
}
