/*
 * Binds the frame.wx.ma settings: one entry per mini program with its credentials, plus token
 * lifetimes shared by all of them.
 */
package com.prilalix.frame.wx.ma.configuration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 微信小程序配置
 */
@Data
@ConfigurationProperties(prefix = "frame.wx.ma")
public class MaProperties {
    /**
     * 小程序列表
     */
    private List<Config> configs = new ArrayList<>();
    /**
     * 0 表示使用微信返回的有效期
     */
    private Duration accessTokenExpire = Duration.ofSeconds(0);
    private Duration ticketExpire = Duration.ofSeconds(0);
    private Duration cardTicketExpire = Duration.ofSeconds(0);

    @Data
    public static class Config {
        private String appId;
        private String secret;
        private String token;
        private String aesKey;
        /**
         * 消息格式，XML或者JSON
         */
        private String msgDataFormat = "JSON";
    }
}
