package com.prilalix.frame.filter.server;

import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.redis.RedisService;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ApiFilterServer {

    @Autowired
    private RedisService redisService;

    /**
     * Rejects a second call to the same method by the same user within period seconds.
     */
    public void filter(Method method, long period, String userId, Object... args) {
        Bizs.assertNotBlank(userId, "401");
        String key = getKey(method, userId, args);
        // A key that is already present means a call came within the window, so the request is
        // refused; the check and the set are one atomic Redis step.
        Boolean absent = redisService.boundValueOps("ApiFilterServer", key).setIfAbsent(true, period, TimeUnit.SECONDS);
        Bizs.assertTrue(absent, "sys.access.requestRepeated");
    }

    private String getKey(Method method, String userId, Object[] args) {
        StringBuilder builder = new StringBuilder();
        // The key is class:method:hash of userId; args are not part of it, so calls with different
        // arguments still collide.
        builder.append(method.getDeclaringClass().getSimpleName()).append(":")
                .append(method.getName()).append(":").append(userId.hashCode());
        return builder.toString();
    }

}
