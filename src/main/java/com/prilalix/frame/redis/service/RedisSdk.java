package com.prilalix.frame.redis.service;

import com.prilalix.frame.redis.configuration.RedisProperties;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.BoundGeoOperations;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.BoundListOperations;
import org.springframework.data.redis.core.BoundSetOperations;
import org.springframework.data.redis.core.BoundValueOperations;
import org.springframework.data.redis.core.BoundZSetOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * <p>
 *  Redis访问SDK
 * </p>
 */
@Service
public class RedisSdk {

    /**
     * All bound operations and key commands go through this one template; its serializers decide
     * how keys and values are stored.
     */
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    @Autowired
    private RedisProperties properties;

    /**
     * Unchecked cast: T is never verified against stored values, so a wrong T fails only as a
     * ClassCastException where the caller uses a value.
     */
    public <T> RedisTemplate<String, T> getRedisTemplate() {
        return (RedisTemplate<String, T>) this.redisTemplate;
    }

    /**
     * 单独操作hash
     * @param modelName 模块
     * @param targetName 业务
     */
    public <V> BoundHashOperations<String, String, V> boundHashOps(String modelName, String targetName) {
        // The returned object is tied to the key "modelName:targetName" and can be reused for
        // several commands on that key.
        return this.getRedisTemplate().boundHashOps(getKey(modelName, targetName));
    }

    /**
     * 单独操作键值
     * @param modelName 模块
     * @param targetName 业务
     */
    public <V> BoundValueOperations<String, V> boundValueOps(String modelName, String targetName) {
        RedisTemplate<String, V> redisTemplate = this.getRedisTemplate();
        return redisTemplate.boundValueOps(getKey(modelName, targetName));
    }

    /**
     * 单独操作列表
     * @param modelName 模块
     * @param targetName 业务
     */
    public <V> BoundListOperations<String, V> boundListOps(String modelName, String targetName) {
        RedisTemplate<String, V> redisTemplate = this.getRedisTemplate();
        return redisTemplate.boundListOps(getKey(modelName, targetName));
    }

    /**
     * 单独操作集合
     * @param modelName 模块
     * @param targetName 业务
     */
    public <V> BoundSetOperations<String, V> boundSetOps(String modelName, String targetName) {
        RedisTemplate<String, V> redisTemplate = this.getRedisTemplate();
        return redisTemplate.boundSetOps(getKey(modelName, targetName));
    }

    /**
     * 单独操作zset
     * @param modelName 模块
     * @param targetName 业务
     */
    public <V> BoundZSetOperations<String, V> boundZSetOps(String modelName, String targetName) {
        RedisTemplate<String, V> redisTemplate = this.getRedisTemplate();
        return redisTemplate.boundZSetOps(getKey(modelName, targetName));
    }

    /**
     * 单独操作Geo
     * @param modelName 模块
     * @param targetName 业务
     */
    public <V> BoundGeoOperations<String, V> boundGeoOps(String modelName, String targetName) {
        RedisTemplate<String, V> redisTemplate = this.getRedisTemplate();
        return redisTemplate.boundGeoOps(getKey(modelName, targetName));
    }

    /**
     * 获取对象
     * @param modelName 模块
     * @param targetName 业务
     */
    public <V> V get(String modelName, String targetName) {
        // Returns null when the key does not exist.
        BoundValueOperations<String, V> boundValueOperations = this.boundValueOps(modelName, targetName);
        return boundValueOperations.get();
    }

    /**
     * 获取有效时间
     *
     * @param modelName 模块
     * @param targetName 业务
     */
    public long getExpire(String modelName, String targetName, TimeUnit timeUnit) {
        // Redis reports -2 for a missing key and -1 for a key without expiry; both are passed
        // through unchanged.
        Long expire = redisTemplate.getExpire(getKey(modelName, targetName), timeUnit);
        // A null reply is reported as 0.
        return expire == null ? 0 : expire;
    }

    /**
     * 获取有效时间（键不存在时为负）
     *
     * @param modelName 模块
     * @param targetName 业务
     */
    public Duration getExpire(String modelName, String targetName) {
        // Whole seconds only; a missing key gives -2 s and a key without expiry -1 s.
        return Duration.ofSeconds(getExpire(modelName, targetName, TimeUnit.SECONDS));
    }

    /**
     * 设置有效时间
     * @param modelName 模块
     * @param targetName 业务
     */
    public void setExpire(String modelName, String targetName, long timeout, TimeUnit timeUnit) {
        // Has no effect when the key does not exist.
        this.redisTemplate.expire(getKey(modelName, targetName), timeout, timeUnit);
    }

    /**
     * 设置值
     * @param modelName 模块
     * @param targetName 业务
     */
    public void set(String modelName, String targetName, Object value) {
        this.boundValueOps(modelName, targetName).set(value);
    }

    /**
     * 设置值
     * @param modelName 模块
     * @param targetName 业务
     */
    public void set(String modelName, String targetName, Object value, long expire, TimeUnit timeUnit) {
        // Value and expiry are written in one command, so the key never exists without its
        // timeout.
        this.boundValueOps(modelName, targetName).set(value, expire, timeUnit);
    }

    /**
     * 设置值
     * @param modelName 模块
     * @param targetName 业务
     */
    public void set(String modelName, String targetName, Object value, Duration expire) {
        set(modelName, targetName, value, expire.getSeconds(), TimeUnit.SECONDS);
    }

    /**
     * 删除key
     * @param modelName 模块
     * @param targetName 业务
     */
    public void delete(String modelName, String targetName) {
        this.redisTemplate.delete(getKey(modelName, targetName));
    }

    /**
     * Parts are joined with a colon and not escaped: ("order", "42") gives "order:42", and ("a:b",
     * "c") gives the same key as ("a", "b:c").
     */
    public String getKey(String modelName, String targetName) {
        return modelName + ":" + targetName;
    }

}
