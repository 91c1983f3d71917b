/*
 * Rate-limits clients by IP using Redis. Each IP has a hit counter that expires flushTime seconds
 * after its first hit; exceeding quantity hits within that window writes a limited marker lasting
 * limitTime seconds. Every request checks the marker first, so a limited IP is refused without
 * touching its counter until the marker expires.
 */
package com.prilalix.frame.filter.server;

import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.filter.configuration.IpFilterProperties;
import com.prilalix.frame.redis.RedisService;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.BoundValueOperations;
import org.springframework.stereotype.Service;

@Service
public class IpFilterServer {
    private static final Logger log = LoggerFactory.getLogger(IpFilterServer.class);
    @Autowired
    private IpFilterProperties properties;
    @Autowired
    private RedisService redisService;

    public void filter(String ip) {
        checkLimited(ip);
        BoundValueOperations<String, Integer> valueOperations = redisService.boundValueOps("IpFilterServer", "access:" + ip);
        // Every hit increments atomically; the hit that creates the count (value 1) sets the
        // flushTime expiry, later hits increment within that window.
        Long value = valueOperations.increment();
        if (value != null && value == 1) {
            valueOperations.expire(properties.getFlushTime(), TimeUnit.SECONDS);
        }
        // With quantity 100, hit 101 in one window writes the marker and fails this request; later
        // hits fail in checkLimited.
        if (value != null && value > properties.getQuantity()) {
            limitIp(ip);
            Bizs.throwMsg("sys.access.limited");
        }
    }

    private void checkLimited(String ip) {
        Object object = redisService.get("IpFilterServer", "limited:" + ip);
        // Any non-null stored value counts as limited; its content is never read.
        Bizs.assertNull(object, "sys.access.limited");
    }

    private void limitIp(String ip) {
        redisService.set("IpFilterServer", "limited:" + ip, true, properties.getLimitTime(),
                TimeUnit.SECONDS);
    }
}
