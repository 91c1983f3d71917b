/*
 * Wraps one RedisTemplate so that every key-taking method builds its Redis key from a model name
 * and a target name joined by a colon in getKey. The bound-operation methods, get, the two set
 * methods, the expiry methods and delete all go through getKey, so one method finds what another
 * wrote only when both get the same two names. The template is declared String-to-Object and is
 * re-cast per call to whatever value type the caller asks for.
 */
package com.prilalix.frame.redis;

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

@Service
public class RedisService {

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    @Autowired
    private RedisProperties properties;


    /**
     * Unchecked cast of the one shared template: generics are erased, so nothing is converted, and
     * a wrong T only fails later with a ClassCastException where the caller uses the value.
     */
    @SuppressWarnings("unchecked")
    public <T> RedisTemplate<String, T> getRedisTemplate() {
        return (RedisTemplate<String, T>) redisTemplate;
    }


    public <V> BoundHashOperations<String, String, V> boundHashOps(String modelName, String targetName) {
        return getRedisTemplate().boundHashOps(getKey(modelName, targetName));
    }

    public <V> BoundValueOperations<String, V> boundValueOps(String modelName, String targetName) {
        RedisTemplate<String, V> redisTemplate = getRedisTemplate();
        return redisTemplate.boundValueOps(getKey(modelName, targetName));
    }

    public <V> BoundListOperations<String, V> boundListOps(String modelName, String targetName) {
        RedisTemplate<String, V> redisTemplate = getRedisTemplate();
        return redisTemplate.boundListOps(getKey(modelName, targetName));
    }

    public <V> BoundSetOperations<String, V> boundSetOps(String modelName, String targetName) {
        RedisTemplate<String, V> redisTemplate = getRedisTemplate();
        return redisTemplate.boundSetOps(getKey(modelName, targetName));
    }

    public <V> BoundZSetOperations<String, V> boundZSetOps(String modelName, String targetName) {
        RedisTemplate<String, V> redisTemplate = getRedisTemplate();
        return redisTemplate.boundZSetOps(getKey(modelName, targetName));
    }

    public <V> BoundGeoOperations<String, V> boundGeoOps(String modelName, String targetName) {
        RedisTemplate<String, V> redisTemplate = getRedisTemplate();
        return redisTemplate.boundGeoOps(getKey(modelName, targetName));
    }


    /**
     * Reads through boundValueOps, so it uses the same value serializer as set; an absent key
     * yields null, and T is inferred from the call site, not checked.
     */
    public <V> V get(String modelName, String targetName) {
        BoundValueOperations<String, V> boundValueOperations = boundValueOps(modelName, targetName);
        return boundValueOperations.get();
    }


    public long getExpire(String modelName, String targetName, TimeUnit timeUnit) {
        Long expire = redisTemplate.getExpire(getKey(modelName, targetName), timeUnit);
        // A null reply from the template is turned into 0, so callers always get a primitive long.
        return expire == null ? 0 : expire;
    }


    public void setExpire(String modelName, String targetName, long timeout, TimeUnit timeUnit) {
        redisTemplate.expire(getKey(modelName, targetName), timeout, timeUnit);
    }


    /**
     * A plain Redis SET, so any TTL the key already had is dropped.
     */
    public void set(String modelName, String targetName, Object value) {
        boundValueOps(modelName, targetName).set(value);
    }


    /**
     * Writes the value and then sets the TTL as a second command on the same bound key, so the key
     * exists without a TTL until the expire call runs.
     */
    public void set(String modelName, String targetName, Object value, long expire, TimeUnit timeUnit) {
        BoundValueOperations<String, Object> valueOperations = boundValueOps(modelName, targetName);
        valueOperations.set(value);
        valueOperations.expire(expire, timeUnit);
    }


    public void delete(String modelName, String targetName) {
        redisTemplate.delete(getKey(modelName, targetName));
    }


    /**
     * Example: "user" and "42" give "user:42"; colons inside either part are not escaped, so
     * ("a:b","c") and ("a","b:c") both give "a:b:c".
     */
    public String getKey(String modelName, String targetName) {
        return modelName + ":" + targetName;
    }

}
