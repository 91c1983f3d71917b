/*
 * Mini program configuration that keeps the access token, JSAPI ticket and card API ticket in
 * Redis, while inheriting appid, secret and lock handling from the in-memory config. Each value
 * has a getter, an expiry check, a delete and an update, all using one Redis module and a key
 * built from the appid, so setAppid must run before any of them. Expiry is judged from the Redis
 * TTL: a value counts as expired when fewer than 2 seconds remain. The expire durations passed to
 * the constructor, when positive, replace the lifetime WeChat reports.
 */
package com.prilalix.frame.wx.ma;

import cn.binarywang.wx.miniapp.config.WxMaConfig;
import cn.binarywang.wx.miniapp.config.WxMaInMemoryConfig;

import com.prilalix.frame.redis.RedisSdk;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import me.chanjar.weixin.common.bean.WxAccessToken;

public class RedisMaConfigStorage extends WxMaInMemoryConfig implements WxMaConfig {

    private static final String REDIS_MODULE_NAME = "wxma_config_storage";
    private static final String ACCESS_TOKEN_KEY = "access_token";
    private static final String TICKET_KEY = "ticket";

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
     * These three overrides only delegate, so refresh coordination is exactly what the inherited
     * locks provide.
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

    /**
     * Token and ticket keys include the appid so several mini programs can share one Redis module.
     */
    private String getAccessTokenRedisKey() {
        return ACCESS_TOKEN_KEY + ':' + super.getAppid();
    }

    private String getTicketRedisKey() {
        return TICKET_KEY + ':' + super.getAppid();
    }

    private String getCardTicketRedisKey() {
        // The extra ":card:" segment keeps this key apart from the JSAPI ticket key for the same
        // app; for appid wx1 the two keys are "ticket:wx1" and "ticket:card:wx1".
        return TICKET_KEY + ":card:" + super.getAppid();
    }

    /**
     * Each configured mini program reads and writes its own cached token, keyed by appid.
     */
    @Override
    public String getAccessToken() {
        return (String)redisSdk.get(REDIS_MODULE_NAME, getAccessTokenRedisKey());
    }

    @Override
    public boolean isAccessTokenExpired() {
        // Treating a TTL under 2 seconds as expired makes callers refresh before a token lapses in
        // the middle of a request.
        return  redisSdk.getExpire(REDIS_MODULE_NAME, getAccessTokenRedisKey(), TimeUnit.SECONDS) < 2L;
    }

    @Override
    public void expireAccessToken() {
        redisSdk.delete(REDIS_MODULE_NAME, getAccessTokenRedisKey());
    }

    @Override
    public synchronized void updateAccessToken(WxAccessToken accessToken) {
        // Delegates so both overloads follow the same TTL rule.
        this.updateAccessToken(accessToken.getAccessToken(), accessToken.getExpiresIn());
    }

    @Override
    public synchronized void updateAccessToken(String accessToken, int expiresInSeconds) {
        // A positive configured duration wins. Otherwise the TTL is WeChat's expiresIn minus 200
        // seconds, so a 7200-second token is cached for 7000 seconds and refreshed early.
        if (accessTokenExpire != null && accessTokenExpire.getSeconds() > 0) {
            redisSdk.set(REDIS_MODULE_NAME, getAccessTokenRedisKey(), accessToken, accessTokenExpire.getSeconds(), TimeUnit.SECONDS);
        } else {
            redisSdk.set(REDIS_MODULE_NAME, getAccessTokenRedisKey(), accessToken, expiresInSeconds - 200, TimeUnit.SECONDS);
        }
    }

    @Override
    public String getJsapiTicket() {
        return (String)redisSdk.get(REDIS_MODULE_NAME, getTicketRedisKey());
    }

    @Override
    public boolean isJsapiTicketExpired() {
        return redisSdk.getExpire(REDIS_MODULE_NAME, getTicketRedisKey(), TimeUnit.SECONDS) < 2L;
    }

    @Override
    public void expireJsapiTicket() {
        redisSdk.delete(REDIS_MODULE_NAME, getTicketRedisKey());
    }

    @Override
    public synchronized void updateJsapiTicket(String jsapiTicket, int expiresInSeconds) {
        // Unlike the access token, a ticket uses WeChat's lifetime unchanged when no positive
        // override is configured.
        if (ticketExpire != null && ticketExpire.getSeconds() > 0) {
            redisSdk.set(REDIS_MODULE_NAME, getTicketRedisKey(), jsapiTicket, ticketExpire.getSeconds(), TimeUnit.SECONDS);
        } else {
            redisSdk.set(REDIS_MODULE_NAME, getTicketRedisKey(), jsapiTicket, expiresInSeconds, TimeUnit.SECONDS);
        }
    }

    @Override
    public String getCardApiTicket() {
        return (String)redisSdk.get(REDIS_MODULE_NAME, getCardTicketRedisKey());
    }

    @Override
    public boolean isCardApiTicketExpired() {
        return redisSdk.getExpire(REDIS_MODULE_NAME, getCardTicketRedisKey(), TimeUnit.SECONDS) < 2L ;
    }

    @Override
    public void expireCardApiTicket() {
        redisSdk.delete(REDIS_MODULE_NAME, getCardTicketRedisKey());
    }

    @Override
    public void updateCardApiTicket(String apiTicket, int expiresInSeconds) {
        // Same rule as the JSAPI ticket, but with its own override duration and key.
        if (cardTicketExpire != null && cardTicketExpire.getSeconds() > 0) {
            redisSdk.set(REDIS_MODULE_NAME, getCardTicketRedisKey(), apiTicket, cardTicketExpire.getSeconds(), TimeUnit.SECONDS);
        } else {
            redisSdk.set(REDIS_MODULE_NAME, getCardTicketRedisKey(), apiTicket, expiresInSeconds, TimeUnit.SECONDS);
        }
    }
}
