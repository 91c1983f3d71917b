/*
 * Keeps a WeChat official account's access token and per-type tickets in Redis through RedisSdk,
 * in place of the parent's in-memory token and ticket handling; the other settings are inherited
 * unchanged. Every read, expiry check, write and delete uses the module name plus a key built from
 * the app id, so setAppId has to run before any token call. A value counts as expired once its
 * remaining lifetime drops under two seconds.
 */
package com.prilalix.frame.wx.mp.configuration;

import com.prilalix.frame.redis.service.RedisSdk;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import me.chanjar.weixin.mp.api.WxMpInMemoryConfigStorage;
import me.chanjar.weixin.mp.enums.TicketType;

public class RedisConfigStorage extends WxMpInMemoryConfigStorage {

    /**
     * Module namespace passed with every RedisSdk call; the keys below are relative to it.
     */
    private final static String REDIS_MODULE_NAME = "wxmp_config_storage";

    private final static String ACCESS_TOKEN_KEY = "access_token";

    private final static String TICKET_KEY = "ticket";

    private RedisSdk redisSdk;

    private String accessTokenKey;

    private Duration accessTokenExpire = null;

    private Duration ticketExpire = null;

    @SuppressWarnings("WeakerAccess")
    public RedisConfigStorage(final RedisSdk redisSdk, final Duration accessTokenExpire, final Duration ticketExpire) {
        this.redisSdk = redisSdk;
        this.accessTokenExpire = accessTokenExpire;
        this.ticketExpire = ticketExpire;
    }

    public RedisConfigStorage( final String accessTokenKey) {
        this.accessTokenKey = accessTokenKey;
    }

    @Override
    public void setAppId(final String appId) {
        super.setAppId(appId);
        // Builds the key used by all access-token methods. For example, app id wx123 gives
        // access_token:wx123. This replaces any key set through the one-argument constructor.
        this.accessTokenKey = ACCESS_TOKEN_KEY + ":" + appId;
    }

    /**
     * 获取ticket在 Redis 中的key
     *
     * @param type {@link TicketType#JSAPI}, {@link TicketType#WX_CARD}
     * @return ticket在 Redis 中的key
     */
    private String getTicketRedisKey(final TicketType type) {
        // Keys tickets per app and per ticket type, as in ticket:wx123:<type code>, so each type
        // expires and refreshes on its own.
        return TICKET_KEY + ":" + getAppId() + ":" + type.getCode();
    }

    @Override
    public String getAccessToken() {
        return redisSdk.get(REDIS_MODULE_NAME, accessTokenKey);
    }

    @Override
    public boolean isAccessTokenExpired() {
        // Reads the remaining lifetime in seconds and reports anything below 2 as expired, leaving
        // a two-second margin.
        return redisSdk.getExpire(REDIS_MODULE_NAME, accessTokenKey, TimeUnit.SECONDS) < 2L;
    }

    /**
     * A configured positive Duration overrides WeChat's expiry. A null, zero or negative one falls
     * back to expiresInSeconds minus 200, so a 7200-second token is stored for 7000 seconds.
     * synchronized only serializes writers sharing this instance.
     */
    @Override
    public synchronized void updateAccessToken(final String accessToken, final int expiresInSeconds) {
        if (accessTokenExpire != null && accessTokenExpire.getSeconds() > 0) {
            redisSdk.set(REDIS_MODULE_NAME, accessTokenKey, accessToken, accessTokenExpire.getSeconds(), TimeUnit.SECONDS);
        } else {
            redisSdk.set(REDIS_MODULE_NAME, accessTokenKey, accessToken, expiresInSeconds - 200, TimeUnit.SECONDS);
        }
    }

    @Override
    public void expireAccessToken() {
        redisSdk.delete(REDIS_MODULE_NAME, accessTokenKey);
    }

    @Override
    public String getTicket(final TicketType type) {
        return redisSdk.get(REDIS_MODULE_NAME, getTicketRedisKey(type));
    }

    @Override
    public boolean isTicketExpired(final TicketType type) {
        return redisSdk.getExpire(REDIS_MODULE_NAME, getTicketRedisKey(type), TimeUnit.SECONDS) < 2L;
    }

    @Override
    public synchronized void updateTicket(final TicketType type, final String jsapiTicket, final int expiresInSeconds) {
        // Applies the same lifetime rule as access tokens, to the per-type ticket key.
        if (ticketExpire != null && ticketExpire.getSeconds() > 0) {
            redisSdk.set(REDIS_MODULE_NAME, getTicketRedisKey(type), jsapiTicket, ticketExpire.getSeconds(), TimeUnit.SECONDS);
        } else {
            redisSdk.set(REDIS_MODULE_NAME, getTicketRedisKey(type), jsapiTicket, expiresInSeconds - 200, TimeUnit.SECONDS);
        }
    }

    @Override
    public void expireTicket(final TicketType type) {
        redisSdk.delete(REDIS_MODULE_NAME, getTicketRedisKey(type));
    }

}
