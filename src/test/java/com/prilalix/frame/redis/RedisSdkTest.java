/*
 * Checks RedisSdk key handling and value encoding against Redis. Values live under module:key
 * names, so module test and a random UUID give test:<uuid>. One test covers set, get, expiry,
 * delete, and bound hash and list operations. The other writes with Redisson and reads with
 * RedisSdk, and the other way round, showing that both use one codec.
 */
package com.prilalix.frame.redis;

import static org.assertj.core.api.Assertions.assertThat;

import com.prilalix.frame.redis.service.RedisSdk;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class RedisSdkTest {
    @Autowired
    private RedisSdk redisSdk;
    @Autowired
    private RedissonClient redissonClient;

    /**
     * 非 Serializable 的对象，以 JSON 包装后序列化
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Point {
        private String name;
        private int x;
    }

    /**
     * JUnit creates a new instance for each test method, so each test gets its own random key.
     */
    private final String target = UUID.randomUUID().toString();

    @Test
    void setGetExpireDeleteUnderModuleKeys() {
        redisSdk.set("test", target, new Point("a", 1));
        assertThat(redisSdk.<Point>get("test", target)).isEqualTo(new Point("a", 1));
        // The raw template sees the key as test:<target>, confirming the module prefix and colon.
        assertThat(redisSdk.getRedisTemplate().hasKey("test:" + target)).isTrue();
        // -1 means the key exists with no expiry.
        assertThat(redisSdk.getExpire("test", target, TimeUnit.SECONDS)).isEqualTo(-1);

        redisSdk.set("test", target, "v", 100, TimeUnit.SECONDS);
        assertThat(redisSdk.<String>get("test", target)).isEqualTo("v");
        // After a 100 s expiry, the remaining time must lie between 1 and 100 seconds.
        assertThat(redisSdk.getExpire("test", target, TimeUnit.SECONDS)).isBetween(1L, 100L);

        redisSdk.delete("test", target);
        assertThat(redisSdk.<Object>get("test", target)).isNull();

        redisSdk.<Point>boundHashOps("test", target).put("p", new Point("h", 2));
        assertThat(redisSdk.<Point>boundHashOps("test", target).get("p")).isEqualTo(new Point("h", 2));
        // target + "l" is a separate key, so the list does not clash with the hash stored at
        // target.
        redisSdk.<String>boundListOps("test", target + "l").rightPushAll("1", "2");
        // A range of 0 to -1 returns the whole list.
        assertThat(redisSdk.<String>boundListOps("test", target + "l").range(0, -1)).containsExactly("1", "2");
        redisSdk.delete("test", target);
        redisSdk.delete("test", target + "l");
    }

    @Test
    void redissonAndRedisSdkShareTheCodec() {
        // Redisson writes under the full prefixed name that RedisSdk builds from the module and
        // the key.
        redissonClient.getBucket("test:" + target).set(new Point("r", 3));
        assertThat(redisSdk.<Point>get("test", target)).isEqualTo(new Point("r", 3));

        redisSdk.set("test", target, new Point("s", 4));
        assertThat(redissonClient.<Point>getBucket("test:" + target).get()).isEqualTo(new Point("s", 4));

        // 基本数据类型以字符串保存，读回为字符串
        redisSdk.set("test", target, 42);
        assertThat(redissonClient.<Object>getBucket("test:" + target).get()).isEqualTo("42");
        redisSdk.delete("test", target);
    }
}
