/*
 * Counts requests per IP in Redis and blocks an IP that exceeds the configured quantity within
 * flushTime. filter first checks the limited:<ip> marker, then increments access:<ip>; crossing
 * the threshold writes the marker for limitTime and raises sys.access.limited.
 */
package com.prilalix.frame.filter.sdk;

import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.filter.configuration.IpFilterProperties;
import com.prilalix.frame.redis.service.RedisSdk;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.BoundValueOperations;
import org.springframework.stereotype.Service;

@Service
public class IpFilterSdk {
    private static final Logger log = LoggerFactory.getLogger(IpFilterSdk.class);
    @Autowired
    private IpFilterProperties properties;
    @Autowired
    private RedisSdk redisSdk;
    public void filter(String ip) {
        // Checked before counting, so requests from a blocked IP do not raise the counter.
        checkLimited(ip);
        redisSdk.getRedisTemplate().multi();
        BoundValueOperations<String, Integer> valueOperations = redisSdk.boundValueOps("IpFilterServer", "access:" + ip);
        Long value = valueOperations.increment();
        // 首次计数或计数键没有过期时间时，设置统计周期
        if((value!=null&&value==1)||Objects.equals(valueOperations.getExpire(), (long) -1)){
            valueOperations.expire(properties.getFlushTime().getSeconds(), TimeUnit.SECONDS);
        }
        // With the defaults, the first increment opens a 5-second window and the 36th request
        // inside it exceeds 35, marking the IP limited for 10 minutes.
        if(value!=null&&value>properties.getQuantity()){
            limitIp(ip);
            Bizs.throwMsg("sys.access.limited");
        }

    }
    private void checkLimited(String ip){
        Object object = redisSdk.get("IpFilterServer", "limited:"+ip);
        if(object!=null){
            long expire = redisSdk.getExpire("IpFilterServer", "limited:"+ip,TimeUnit.SECONDS);
            // 限制标记没有过期时间时重新设置限制时长
            if(Objects.equals(expire, (long) -1)){
                this.limitIp(ip);
            }
            Bizs.throwMsg("sys.access.limited");
        }
    }
    private void limitIp(String ip){
        // Overwrites any existing marker, restarting the full limitTime.
        redisSdk.set("IpFilterServer", "limited:"+ip,true,properties.getLimitTime().getSeconds(),TimeUnit.SECONDS);
    }
}
