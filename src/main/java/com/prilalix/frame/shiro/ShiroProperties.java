package com.prilalix.frame.shiro;

import java.time.Duration;
import java.util.UUID;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from frame.shirojwt.*; Duration values accept Spring Boot forms such as 10m or 1d.
 */
@ConfigurationProperties(prefix = "frame.shirojwt")
@Data
public class ShiroProperties {

    private String tokenName = "token";
    /**
     * Signs the tokens; when frame.shirojwt.secret is not set, a random one is made at each start.
     */
    private String secret = UUID.randomUUID().toString();
    private Duration expireTime = Duration.ofDays(1);
    private Duration rememberMeExpireTime = Duration.ofDays(10);
    /**
     * Both refresh intervals are measured from ShiroUser.permissionTime in ShiroAdvice.
     */
    private Duration alterTokenTime = Duration.ofMinutes(8);
    private Duration alterPermissionsTime = Duration.ofMinutes(10);
}
