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
        // The worker id is computed once, on the first generated key, and set globally on
        // DefaultKeyGenerator before the first instance is created.
        Long workerId = genWorkerIdByIp();
        DefaultKeyGenerator.setWorkerId(workerId);
        log.info("启用雪花算法分布式主键生成器，workerId值为[{}]。", workerId);
        return new DefaultKeyGenerator();
    }

    private static Long genWorkerIdByIp() {
        try {
            InetAddress address = InetAddress.getLocalHost();
            byte[] ipAddressByteArray = address.getAddress();
            long workerId = 0;
            if (ipAddressByteArray.length == 4) {
                for (byte byteNum : ipAddressByteArray) {
                    workerId += byteNum & 0xFF;
                }
            }
            if (ipAddressByteArray.length == 16) {
                for (byte byteNum : ipAddressByteArray) {
                    workerId += byteNum & 0b111111;
                }
            }
            return workerId;
        } catch (UnknownHostException e) {
            throw FrameException.of("通过IP生成workerId工作码失败:" + e.getMessage(), e);
        }
    }

    @NotNull
    public static long generateId() {
        return KEY_GENERATOR.get().generateKey().longValue();
    }

    @NotNull
    public static String generateKey() {
        return KEY_GENERATOR.get().generateKey().toString();
    }

    @Override
    public Serializable generate(SharedSessionContractImplementor session, Object object) {
        return generateId();
    }
}
