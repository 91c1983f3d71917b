/*
 * Binds the frame.redis settings: Redisson config files, single-server address and password,
 * per-cache TTL and idle times, and the session header name and lifetime.
 */
package com.prilalix.frame.redis.configuration;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.redisson.spring.cache.CacheConfig;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.io.Resource;

@Data
@ConfigurationProperties(prefix = "frame.redis")
public class RedisProperties {
    private Resource jsonConfigFile;
    private Resource yamlConfigFile;
    private String address = "redis://127.0.0.1:6379";
    private String password = "";

    //配置cache的缓存时间key通配符代表了缓存名字
    private Map<String, CacheProperties> springCacheConfig = new HashMap<>();

    //session名字及存活时间配置
    private String httpSessionName = "x-token";
    /**
     * Filled from spring.session.timeout, or three days when that key is absent.
     */
    @Value("${spring.session.timeout:3d}")
    private Duration httpSessionTimeout = Duration.ofDays(3);


    /**
     * Lets cache entries be set as Durations while CacheConfig keeps milliseconds. For example, a
     * ttl-duration of 10m becomes setTTL(600000) and reads back as 10 minutes. The keys of
     * springCacheConfig are the cache names these settings apply to.
     */
    public static class CacheProperties extends CacheConfig {
        public Duration getTtlDuration() {
            return Duration.ofMillis(super.getTTL());
        }

        public void setTtlDuration(Duration ttlDuration) {
            super.setTTL(ttlDuration.toMillis());
        }

        public Duration getMaxIdleDuration() {
            return Duration.ofMillis(super.getMaxIdleTime());
        }

        public void setMaxIdleDuration(Duration maxIdleDuration) {
            super.setMaxIdleTime(maxIdleDuration.toMillis());
        }
    }
}
