/*
 * Binds the frame.wx.mp settings: credentials for each official account, token lifetimes, a
 * template-message queue name and the reply texts.
 */
package com.prilalix.frame.wx.mp.configuration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 微信公众号配置
 */
@Data
@ConfigurationProperties(prefix = "frame.wx.mp")
public class MpProperties {
    /**
     * 公众号列表
     */
    private List<MpConfig> configs = new ArrayList<>();
    /**
     * 0 表示使用微信返回的有效期
     */
    private Duration accessTokenExpire = Duration.ofSeconds(0);
    private Duration ticketExpire = Duration.ofSeconds(0);
    /**
     * 模板消息队列
     */
    private String templateQueue = "frame.wx.mp.template";
    /**
     * 新用户关注回复，{昵称}替换为用户昵称
     */
    private String firstSubscribe = "{昵称}，欢迎关注";
    /**
     * 老用户再次关注回复
     */
    private String resubscribe = "{昵称}，欢迎回来";
    /**
     * 无匹配关键字时的回复
     */
    private String noKeyword = "未找到相关内容";

    @Data
    public static class MpConfig {
        private String appId;
        private String secret;
        private String token;
        private String aesKey;
    }
}
