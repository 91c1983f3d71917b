/*
 * Binds the frame.wx.cp settings: one corp id, a list of app configs, and the token and ticket
 * lifetimes.
 */
package com.prilalix.frame.wx.cp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "frame.wx.cp")
public class WxCpProperties {

  private String corpId;

  private List<AppConfig> configs = new ArrayList<>();

  /**
   * Seeds one default app (agent id 0, empty strings), so the list is not empty when no configs
   * are bound.
   */
  public WxCpProperties() {
    this.configs.add(new AppConfig());
  }
  /**
   * Zero lifetimes make RedisCpConfigStorage fall back to the lifetimes WeCom returns.
   */
  private Duration accessTokenExpire= Duration.ofSeconds(0) ;
  private Duration ticketExpire= Duration.ofSeconds(0) ;

  @Getter
  @Setter
  public static class AppConfig {

    private Integer agentId = 0;
    private String secret = "";
    private String token = "";
    private String aesKey = "";

  }

}
