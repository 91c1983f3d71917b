/*
 * Hibernate identifier generator and static helpers that hand out snowflake-style long keys from
 * one shared ShardingSphere DefaultKeyGenerator. The generator is built on first use, after the
 * process-wide worker id is set from the host's local address. generateId, generateKey and
 * generate all draw from that same instance.
 */
package com.prilalix.frame.jpa.utils;

import com.prilalix.frame.core.FrameException;
import com.prilalix.frame.core.Lazy;

import io.shardingsphere.core.keygen.DefaultKeyGenerator;
import io.shardingsphere.core.keygen.KeyGenerator;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.validation.constraints.NotNull;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.IdentifierGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnowflakeGenerator implements IdentifierGenerator {

    private static final Logger log = LoggerFactory.getLogger(SnowflakeGenerator.class);

    private static final Lazy<KeyGenerator> KEY_GENERATOR = Lazy.of(SnowflakeGenerator::init);

    private static KeyGenerator init() {
        Long workerId = genWorkerIdByIp();
        // setWorkerId is static on DefaultKeyGenerator and is applied here before the instance is
        // created.
        DefaultKeyGenerator.setWorkerId(workerId);
        log.info("启用雪花算法分布式主键生成器，workerId值为[{}]。", workerId);
        return new DefaultKeyGenerator();
    }

    private static Long genWorkerIdByIp() {
        try {
            InetAddress address = InetAddress.getLocalHost();
            byte[] ipAddressByteArray = address.getAddress();
            long workerId = 0;
            // The low 10 bits of the address (the most a worker id holds), so hosts of one /22
            // network never share one.
            int n = ipAddressByteArray.length;
            if (n == 4 || n == 16) {
                workerId = ((ipAddressByteArray[n - 2] & 0x03L) << 8) | (ipAddressByteArray[n - 1] & 0xFF);
            }
            return workerId;
        } catch (UnknownHostException e) {
            // A local host that cannot be resolved surfaces as a FrameException on the first key
            // request.
            throw FrameException.of("通过IP生成workerId工作码失败:" + e.getMessage(), e);
        }
    }

    @NotNull
    public static long generateId() {
        return KEY_GENERATOR.get().generateKey().longValue();
    }

    @NotNull
    public static String generateKey() {
        // Same kind of key as generateId, as a decimal string.
        return KEY_GENERATOR.get().generateKey().toString();
    }

    @Override
    public Serializable generate(SharedSessionContractImplementor session, Object object) {
        // The session and the entity are ignored, so every entity gets a key from the shared
        // generator.
        return generateId();
    }
}
