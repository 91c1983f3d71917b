package com.prilalix.frame.redis;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * <p>
 * Redis配置
 * </p>
 */
@Data
@ConfigurationProperties(prefix = "frame.redis")
public class RedisProperties {

    /**
     * redis默认过期时间
     */
    private Duration defaultTtl = Duration.ofSeconds(60);

    /**
     * 其他过期时间
     */
    private Map<String, Duration> otherTtl = new HashMap<>();
}
