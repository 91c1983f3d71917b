/*
 * Keeps the WeCom access token and JS-API tickets in Redis instead of the base storage's in-memory
 * fields, so every instance using the same Redis module reads and refreshes the same values. Keys
 * are built from the corp id and agent id at call time, so both must be set before any token
 * method is used. Expiry is left to Redis TTLs, and the expired checks read the remaining TTL.
 */
package com.prilalix.frame.wx.cp;

import com.prilalix.frame.redis.RedisSdk;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import me.chanjar.weixin.common.bean.WxAccessToken;
import me.chanjar.weixin.cp.config.WxCpInMemoryConfigStorage;

/**
 * 支持微信企业缓存微信企业access_token配置.
 */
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
   * The corp-wide ticket key holds only the corp id, e.g. "ticket:<corpId>"; the agent ticket key
   * appends the agent id.
   */
  private String getTicketRedisKey() {
    return TICKET_KEY + ":" + getCorpId();
  }

  private String getAgentTicketRedisKey() {
    return getTicketRedisKey() + ":" + getAgentId();
  }

  /**
   * Access token key is scoped by corp and agent id, e.g. "access_token:<corpId>:<agentId>".
   */
  private String getAccessTokenRedisKey() {
    return ACCESS_TOKEN_KEY + ":" + getCorpId() + ":" + getAgentId();
  }

  /**
   * 读取AccessToken.
   */
  @Override
  public String getAccessToken() {
    // Each agent reads its own token, keyed by corp and agent id.
    return (String) redisSdk.get(REDIS_MODULE_NAME, getAccessTokenRedisKey());
  }

  @Override
  public boolean isAccessTokenExpired() {
    // Counts the token as expired once less than two seconds of TTL remain, so a token about to
    // lapse is renewed instead of sent.
    return redisSdk.getExpire(REDIS_MODULE_NAME, getAccessTokenRedisKey(), TimeUnit.SECONDS)<2;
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
    // A positive configured duration overrides the server's lifetime; otherwise the TTL is the
    // server lifetime minus 200 seconds, e.g. 7200 becomes 7000, so the token is renewed before
    // WeCom stops accepting it.
    if (accessTokenExpire!=null && accessTokenExpire.getSeconds()>0){
      redisSdk.set(REDIS_MODULE_NAME, getAccessTokenRedisKey(), accessToken, accessTokenExpire.getSeconds(), TimeUnit.SECONDS);
    }else {
      redisSdk.set(REDIS_MODULE_NAME, getAccessTokenRedisKey(), accessToken, expiresInSeconds - 200, TimeUnit.SECONDS);
    }
  }


  @Override
  public String getJsapiTicket() {
    return (String) redisSdk.get(REDIS_MODULE_NAME, getTicketRedisKey());
  }

  @Override
  public boolean isJsapiTicketExpired() {
    return redisSdk.getExpire(REDIS_MODULE_NAME,getTicketRedisKey(), TimeUnit.SECONDS)<2;
  }

  @Override
  public void expireJsapiTicket() {
    redisSdk.delete(REDIS_MODULE_NAME, getTicketRedisKey());
  }

  @Override
  public synchronized void updateJsapiTicket(String jsapiTicket, int expiresInSeconds) {
    // Same override rule as the access token, but the server lifetime is used as given, without
    // the 200-second margin.
    if (ticketExpire!=null && ticketExpire.getSeconds()>0){
      redisSdk.set(REDIS_MODULE_NAME, getTicketRedisKey(), jsapiTicket, ticketExpire.getSeconds(), TimeUnit.SECONDS);
    }else {
      redisSdk.set(REDIS_MODULE_NAME, getTicketRedisKey(), jsapiTicket, expiresInSeconds, TimeUnit.SECONDS);
    }
  }

  @Override
  public String getAgentJsapiTicket() {
    return (String) redisSdk.get(REDIS_MODULE_NAME, getAgentTicketRedisKey());
  }

  @Override
  public boolean isAgentJsapiTicketExpired() {
    return redisSdk.getExpire(REDIS_MODULE_NAME,getAgentTicketRedisKey(), TimeUnit.SECONDS)<2;
  }

  @Override
  public void expireAgentJsapiTicket() {
    redisSdk.delete(REDIS_MODULE_NAME, getAgentTicketRedisKey());
  }

  @Override
  public void updateAgentJsapiTicket(String jsapiTicket, int expiresInSeconds) {
    // Shares ticketExpire with the corp-wide ticket, so both ticket kinds get the same configured
    // lifetime.
    if (ticketExpire!=null && ticketExpire.getSeconds()>0){
      redisSdk.set(REDIS_MODULE_NAME, getAgentTicketRedisKey(), jsapiTicket, ticketExpire.getSeconds(), TimeUnit.SECONDS);
    }else {
      redisSdk.set(REDIS_MODULE_NAME, getAgentTicketRedisKey(), jsapiTicket, expiresInSeconds, TimeUnit.SECONDS);
    }
  }
}
