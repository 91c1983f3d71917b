package com.prilalix.frame.filter.sdk;

import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.redis.service.RedisSdk;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ApiFilterSdk {
    @Autowired
    private RedisSdk redisSdk;

    public void filter(Method method, long period, String userId, Object ...args){
        // A request with no logged-in user is rejected with code 401 before any Redis work.
        Bizs.assertNotBlank(userId,"401");
        String key = getKey(method, userId,args);
        // The key is set only if it does not exist yet, in one Redis step, so a second call within
        // the period fails as a repeated request even when both arrive together.
        Boolean absent = redisSdk.boundValueOps("ApiFilterServer", key).setIfAbsent(true, period, TimeUnit.SECONDS);
        Bizs.assertTrue(absent,"sys.access.requestRepeated");
    }
    /**
     * The key is built from class, method and user hash only, so args play no part.
     */
    private String getKey(Method method,String userId,Object[] args) {
        StringBuilder builder = new StringBuilder();
        builder.append(method.getDeclaringClass().getSimpleName())
                .append(":")
                .append(method.getName())
                .append(":")
                .append(userId.hashCode());
        return builder.toString();
    }
}
