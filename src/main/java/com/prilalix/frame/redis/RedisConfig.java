/*
 * Sets up Redis-backed Spring caching and a RedisTemplate that share one value serializer, so
 * values written by either side are encoded the same way. Each cache uses the default TTL unless
 * otherTtl names it. For example, with otherTtl user=10m, cache "user" expires after ten minutes
 * and every other cache after the default sixty seconds.
 */
package com.prilalix.frame.redis;

import com.prilalix.frame.core.utils.CollectionUtils;
import com.prilalix.frame.core.utils.Maps;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.cache.RedisCacheWriter;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * <p>
 * Redis配置
 * </p>
 */
@Configuration
@EnableCaching
@EnableConfigurationProperties(RedisProperties.class)
public class RedisConfig {

    @Autowired
    private RedisConnectionFactory factory;

    @Autowired
    private CommonSerializer serializer;

    @Autowired
    private RedisProperties properties;

    /**
     * 自定义缓存key的生成策略
     * 通过Springboot的缓存注解，这里自定义的方法，生成缓存的key，
     */
    @Bean
    public KeyGenerator keyGenerator() {
        // The target instance is ignored, so the key depends only on the method and its arguments.
        // A call to find on UserService yields "UserService:find" followed by the arguments as
        // joined by CollectionUtils.joinToString.
        return (target, method, params) -> {
            List<Object> parameterList = Arrays.asList(params);
            // 参数以其文本拼入key：hashCode 相同的不同参数不会共用缓存
            String args = CollectionUtils.joinToString(parameterList, ",", ":", "");
            return method.getDeclaringClass().getSimpleName() + ":" + method.getName() + args;
        };
    }

    /**
     * 缓存管理器
     */
    @Bean
    public CacheManager cacheManager() {
        // 默认缓存配置
        RedisCacheConfiguration defaultConfig = getCacheConfig(serializer, properties.getDefaultTtl());
        // 各缓存单独的过期配置
        Map<String, RedisCacheConfiguration> configurations = Maps.mapValues(properties.getOtherTtl(), it -> getCacheConfig(serializer, it.getValue()));
        RedisCacheWriter redisCacheWriter = RedisCacheWriter.nonLockingRedisCacheWriter(factory);
        RedisCacheManager cacheManager = new RedisCacheManager(redisCacheWriter, defaultConfig, configurations);
        // The caches named in otherTtl are registered with their own settings up front. A cache
        // name that is not listed is created on first use with the default configuration.
        cacheManager.initializeCaches();
        return cacheManager;
    }

    /**
     * 缓存配置
     */
    private RedisCacheConfiguration getCacheConfig(RedisSerializer<Object> serializer, Duration duration) {
        // Only the value serializer and the TTL change. Keys keep the string serialization and
        // cache-name prefix of defaultCacheConfig, and a zero duration means entries never expire.
        return RedisCacheConfiguration.defaultCacheConfig().serializeValuesWith(RedisSerializationContext.SerializationPair.fromSerializer(serializer)).entryTtl(duration);
    }

    /**
     * RedisTemplate配置
     */
    @Bean
    public RedisTemplate<String, Object> redisTemplate() {
        // 设置序列化
        RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(factory);
        redisTemplate.setValueSerializer(serializer);
        StringRedisSerializer redisSerializer = new StringRedisSerializer();
        // Keys and hash keys are stored as plain text, so keys built as strings elsewhere match
        // them; values still go through the shared serializer.
        redisTemplate.setKeySerializer(redisSerializer);
        redisTemplate.setHashKeySerializer(redisSerializer);
        return redisTemplate;
    }

}
