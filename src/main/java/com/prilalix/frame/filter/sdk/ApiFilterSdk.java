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
        Boolean value = (Boolean) redisSdk.get("ApiFilterServer", key);
        // The key must not exist yet, so a second call within the period fails as a repeated
        // request.
        Bizs.assertNull(value,"sys.access.requestRepeated");
        redisSdk.set("ApiFilterServer", key,true, period, TimeUnit.SECONDS);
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
