/*
 * Builds the Redisson client, a Redisson-backed Spring CacheManager and a RedisTemplate, and
 * imports the Redisson HTTP session setup. The client is configured from frame.redis properties,
 * and the cache manager reads its per-cache settings from the same properties. The template
 * serializes values with CommonCodec, the codec the client gets when no config file is given.
 */
package com.prilalix.frame.redis.configuration;

import com.prilalix.frame.core.utils.StringUtils;
import com.prilalix.frame.redis.redisson.CommonCodec;

import java.io.IOException;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.redisson.config.SingleServerConfig;
import org.redisson.config.TransportMode;
import org.redisson.spring.cache.RedissonSpringCacheManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CachingConfigurationSelector;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * redis和redisson配置
 */
@Configuration
@ImportAutoConfiguration(RedissonSessionConfiguration.class)
@EnableConfigurationProperties({RedisProperties.class})
@ComponentScan(value = {"com.prilalix.frame.redis"}, lazyInit = false)
public class RedisAutoConfig {

    @Autowired
    private RedisProperties redissonProperties;


    // shutdown is called when the context closes, releasing the client's connections and threads.
    @Bean(destroyMethod = "shutdown")
    public RedissonClient redisson() throws IOException {
        Config config;
        if (redissonProperties.getJsonConfigFile() != null) {
            config = Config.fromJSON(redissonProperties.getJsonConfigFile().getInputStream());
        } else if (redissonProperties.getYamlConfigFile() != null) {
            config = Config.fromYAML(redissonProperties.getYamlConfigFile().getInputStream());
        } else {
            config = new Config();
            config.setCodec(new CommonCodec());
            config.setTransportMode(TransportMode.NIO);
            SingleServerConfig singleServerConfig = config.useSingleServer();
            singleServerConfig.setAddress(redissonProperties.getAddress());
            // 空密码即无密码，Redis 未设密码时不能发送 AUTH
            singleServerConfig.setPassword(StringUtils.blankAsNull(redissonProperties.getPassword()));
        }
        return Redisson.create(config);
    }

    // Created only if a CachingConfigurationSelector bean exists; cache names map to the TTL and
    // idle settings in springCacheConfig.
    @Bean
    @ConditionalOnBean({CachingConfigurationSelector.class})
    public CacheManager cacheManager(RedissonClient redissonClient) {
        return new RedissonSpringCacheManager(redissonClient, redissonProperties.getSpringCacheConfig());
    }

    /**
     * RedisSdk 使用的 RedisTemplate：键为字符串，值与 Redisson 同用 CommonCodec 序列化
     */
    @Bean
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory factory, CommonCodec commonCodec) {
        RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(factory);
        // Keys and hash keys are stored as UTF-8 strings, so they read as plain text.
        redisTemplate.setKeySerializer(StringRedisSerializer.UTF_8);
        redisTemplate.setHashKeySerializer(StringRedisSerializer.UTF_8);
        redisTemplate.setValueSerializer(commonCodec);
        redisTemplate.setHashValueSerializer(commonCodec);
        return redisTemplate;
    }
}
