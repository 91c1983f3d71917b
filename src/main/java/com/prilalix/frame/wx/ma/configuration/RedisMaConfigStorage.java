/*
 * Keeps the mini-program access token, JS-API ticket and card ticket in Redis instead of in
 * memory, under the wxma_config_storage module with keys suffixed by the appid. Getters read
 * Redis, and the expired checks look at the key's remaining time to live. Expire methods delete
 * the key, and update methods write it with a lifetime taken from configuration or from WeChat's
 * expiresIn. Locks still come from the in-memory parent, so they guard only within one JVM while
 * the values are shared through Redis.
 */
package com.prilalix.frame.wx.ma.configuration;

import cn.binarywang.wx.miniapp.config.WxMaConfig;
import cn.binarywang.wx.miniapp.config.WxMaInMemoryConfig;

import com.prilalix.frame.redis.service.RedisSdk;

import java.time.Duration;
import java.util.concurrent.locks.Lock;

import me.chanjar.weixin.common.bean.WxAccessToken;

public class RedisMaConfigStorage extends WxMaInMemoryConfig implements WxMaConfig {
    private static final String REDIS_MODULE_NAME = "wxma_config_storage";
    private static final String ACCESS_TOKEN_KEY = "access_token";
    private static final String TICKET_KEY = "ticket";

    /**
     * If any of these durations is null or not positive, the lifetime WeChat reports is used
     * instead.
     */
    private RedisSdk redisSdk;
    private Duration accessTokenExpire;
    private Duration ticketExpire;
    private Duration cardTicketExpire;

    public RedisMaConfigStorage(RedisSdk redisSdk, Duration accessTokenExpire, Duration ticketExpire, Duration cardTicketExpire) {
        this.redisSdk = redisSdk;
        this.accessTokenExpire = accessTokenExpire;
        this.ticketExpire = ticketExpire;
        this.cardTicketExpire = cardTicketExpire;
    }

    /**
     * The lock overrides only delegate to the parent's in-memory locks.
     */
    @Override
    public Lock getAccessTokenLock() {
        return super.getAccessTokenLock();
    }

    @Override
    public Lock getJsapiTicketLock() {
        return super.getJsapiTicketLock();
    }

    @Override
    public Lock getCardApiTicketLock() {
        return super.getCardApiTicketLock();
    }

    // Keyed per appid so several mini programs don't share one token
    private String getAccessTokenRedisKey() {
        // For appid wx123 this gives access_token:wx123. The card ticket key below becomes
        // ticket:card:wx123, which cannot collide with the JS-API ticket key ticket:wx123.
        return ACCESS_TOKEN_KEY + ":" + getAppid();
    }

    private String getTicketRedisKey() {
        return TICKET_KEY + ":" + getAppid();
    }

    private String getCardTicketRedisKey() {
        return TICKET_KEY + ":card:" + getAppid();
    }

    @Override
    public String getAccessToken() {
        return redisSdk.get(REDIS_MODULE_NAME, getAccessTokenRedisKey());
    }

    @Override
    public boolean isAccessTokenExpired() {
        // A remaining time to live under 10 seconds counts as expired, so a token with 9 seconds
        // left is reported expired and one with 10 seconds is not.
        return redisSdk.getExpire(REDIS_MODULE_NAME, getAccessTokenRedisKey()).getSeconds() < 10;
    }

    @Override
    public void expireAccessToken() {
        redisSdk.delete(REDIS_MODULE_NAME, getAccessTokenRedisKey());
    }

    @Override
    public synchronized void updateAccessToken(WxAccessToken accessToken) {
        updateAccessToken(accessToken.getAccessToken(), accessToken.getExpiresIn());
    }

    @Override
    public synchronized void updateAccessToken(String accessToken, int expiresInSeconds) {
        // A configured lifetime overrides WeChat's value. Otherwise 200 seconds are taken off
        // expiresIn, so an expiresIn of 7200 is stored for 7000 seconds.
        if (this.accessTokenExpire != null && this.accessTokenExpire.getSeconds() > 0)
            redisSdk.set(REDIS_MODULE_NAME, getAccessTokenRedisKey(), accessToken, this.accessTokenExpire);
        else
            redisSdk.set(REDIS_MODULE_NAME, getAccessTokenRedisKey(), accessToken, Duration.ofSeconds(expiresInSeconds - 200));
    }

    @Override
    public String getJsapiTicket() {
        return redisSdk.get(REDIS_MODULE_NAME, getTicketRedisKey());
    }

    @Override
    public boolean isJsapiTicketExpired() {
        return redisSdk.getExpire(REDIS_MODULE_NAME, getTicketRedisKey()).getSeconds() < 10;
    }

    @Override
    public void expireJsapiTicket() {
        redisSdk.delete(REDIS_MODULE_NAME, getTicketRedisKey());
    }

    @Override
    public synchronized void updateJsapiTicket(String jsapiTicket, int expiresInSeconds) {
        // Unlike the access token, this fallback uses expiresIn with no margin, so 7200 is stored
        // for 7200 seconds.
        if (this.ticketExpire != null && this.ticketExpire.getSeconds() > 0)
            redisSdk.set(REDIS_MODULE_NAME, getTicketRedisKey(), jsapiTicket, this.ticketExpire);
        else
            redisSdk.set(REDIS_MODULE_NAME, getTicketRedisKey(), jsapiTicket, Duration.ofSeconds(expiresInSeconds));
    }

    @Override
    public String getCardApiTicket() {
        return redisSdk.get(REDIS_MODULE_NAME, getCardTicketRedisKey());
    }

    @Override
    public boolean isCardApiTicketExpired() {
        return redisSdk.getExpire(REDIS_MODULE_NAME, getCardTicketRedisKey()).getSeconds() < 10;
    }

    @Override
    public void expireCardApiTicket() {
        redisSdk.delete(REDIS_MODULE_NAME, getCardTicketRedisKey());
    }

    @Override
    public void updateCardApiTicket(String apiTicket, int expiresInSeconds) {
        // Follows the same rule as the JS-API ticket, applied to the separate card ticket key.
        if (this.cardTicketExpire != null && this.cardTicketExpire.getSeconds() > 0)
            redisSdk.set(REDIS_MODULE_NAME, getCardTicketRedisKey(), apiTicket, this.cardTicketExpire);
        else
            redisSdk.set(REDIS_MODULE_NAME, getCardTicketRedisKey(), apiTicket, Duration.ofSeconds(expiresInSeconds));
    }
}
