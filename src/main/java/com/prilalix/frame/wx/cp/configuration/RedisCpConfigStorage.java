/*
 * Keeps a WeCom app's access token, corp-level jsapi ticket and agent-level jsapi ticket in Redis,
 * while the other settings stay in the in-memory parent. Each value sits under module
 * "wxcp_config_storage". Its key is built from the corp id, plus the agent id for the token and
 * the agent ticket. As a result, apps under one corp share a single corp ticket but keep separate
 * tokens. Expiry is left to the Redis TTL: update methods set it, the expired checks read it, and
 * the expire methods delete the key.
 */
package com.prilalix.frame.wx.cp.configuration;

import com.prilalix.frame.redis.service.RedisSdk;

import java.time.Duration;

import me.chanjar.weixin.common.bean.WxAccessToken;
import me.chanjar.weixin.cp.config.WxCpInMemoryConfigStorage;

public class RedisCpConfigStorage extends WxCpInMemoryConfigStorage {
    private static final String REDIS_MODULE_NAME = "wxcp_config_storage";
    private static final String ACCESS_TOKEN_KEY = "access_token";
    private static final String TICKET_KEY = "ticket";

    private RedisSdk redisSdk;
    private Duration accessTokenExpire;
    private Duration ticketExpire;

    public RedisCpConfigStorage(RedisSdk redisSdk, Duration accessTokenExpire, Duration ticketExpire) {
        this.redisSdk = redisSdk;
        this.accessTokenExpire = accessTokenExpire;
        this.ticketExpire = ticketExpire;
    }

    /**
     * Corp-level key, e.g. "ticket:c1", shared by all agents of corp c1.
     */
    private String getTicketRedisKey() {
        return TICKET_KEY + ":" + getCorpId();
    }

    /**
     * Adds the agent id, e.g. corp c1 and agent 1000002 give "ticket:c1:1000002".
     */
    private String getAgentTicketRedisKey() {
        return getTicketRedisKey() + ":" + getAgentId();
    }

    /**
     * Keyed by corp id and agent id, so each app keeps its own access token.
     */
    private String getAccessTokenRedisKey() {
        return ACCESS_TOKEN_KEY + ":" + getCorpId() + ":" + getAgentId();
    }

    public String getAccessToken() {
        // Each app reads and writes its own entry, keyed by corp and agent id.
        return redisSdk.get(REDIS_MODULE_NAME, getAccessTokenRedisKey());
    }

    public boolean isAccessTokenExpired() {
        // Counts the token as expired once fewer than 10 seconds of TTL remain, so it is refreshed
        // shortly before Redis drops it.
        return redisSdk.getExpire(REDIS_MODULE_NAME, getAccessTokenRedisKey()).getSeconds() < 10;
    }

    public void expireAccessToken() {
        redisSdk.delete(REDIS_MODULE_NAME, getAccessTokenRedisKey());
    }

    /**
     * synchronized locks only this storage object within one JVM; other processes writing the same
     * key are not excluded.
     */
    public synchronized void updateAccessToken(WxAccessToken accessToken) {
        updateAccessToken(accessToken.getAccessToken(), accessToken.getExpiresIn());
    }

    /**
     * @param expiresInSeconds 过期时间,单位秒
     */
    public synchronized void updateAccessToken(String accessToken, int expiresInSeconds) {
        // A positive configured lifetime overrides the lifetime reported by WeCom.
        if (accessTokenExpire != null && accessTokenExpire.getSeconds() > 0) {
            redisSdk.set(REDIS_MODULE_NAME, getAccessTokenRedisKey(), accessToken, accessTokenExpire);
        } else {
            // Keeps a 200-second margin, e.g. expiresIn 7200 gives a TTL of 7000 seconds.
            redisSdk.set(REDIS_MODULE_NAME, getAccessTokenRedisKey(), accessToken, Duration.ofSeconds(expiresInSeconds - 200));
        }
    }

    public String getJsapiTicket() {
        return redisSdk.get(REDIS_MODULE_NAME, getTicketRedisKey());
    }

    public boolean isJsapiTicketExpired() {
        // Same 10-second rule as the access token.
        return redisSdk.getExpire(REDIS_MODULE_NAME, getTicketRedisKey()).getSeconds() < 10;
    }

    public void expireJsapiTicket() {
        redisSdk.delete(REDIS_MODULE_NAME, getTicketRedisKey());
    }

    public synchronized void updateJsapiTicket(String jsapiTicket, int expiresInSeconds) {
        if (ticketExpire != null && ticketExpire.getSeconds() > 0) {
            redisSdk.set(REDIS_MODULE_NAME, getTicketRedisKey(), jsapiTicket, ticketExpire);
        } else {
            // The ticket uses the reported lifetime as is, without the 200-second margin that the
            // access token gets.
            redisSdk.set(REDIS_MODULE_NAME, getTicketRedisKey(), jsapiTicket, Duration.ofSeconds(expiresInSeconds));
        }
    }

    public String getAgentJsapiTicket() {
        return redisSdk.get(REDIS_MODULE_NAME, getAgentTicketRedisKey());
    }

    public boolean isAgentJsapiTicketExpired() {
        return redisSdk.getExpire(REDIS_MODULE_NAME, getAgentTicketRedisKey()).getSeconds() < 10;
    }

    public void expireAgentJsapiTicket() {
        redisSdk.delete(REDIS_MODULE_NAME, getAgentTicketRedisKey());
    }

    public void updateAgentJsapiTicket(String jsapiTicket, int expiresInSeconds) {
        // Shares ticketExpire with the corp-level ticket.
        if (ticketExpire != null && ticketExpire.getSeconds() > 0) {
            redisSdk.set(REDIS_MODULE_NAME, getAgentTicketRedisKey(), jsapiTicket, ticketExpire);
        } else {
            redisSdk.set(REDIS_MODULE_NAME, getAgentTicketRedisKey(), jsapiTicket, Duration.ofSeconds(expiresInSeconds));
        }
    }
}
