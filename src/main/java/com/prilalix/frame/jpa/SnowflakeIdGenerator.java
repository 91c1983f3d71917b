/*
 * Supplies Hibernate entity ids from ShardingSphere's snowflake key generator, as longs. The
 * generator is built once through Lazy. Building it first derives a worker id from the local
 * host's address and sets it on DefaultKeyGenerator, then constructs the instance. Both the
 * Hibernate generate callback and the static generateKey share that single instance.
 */
package com.prilalix.frame.jpa;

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

/**
 * 基于shardingsphere的雪花算法实现的ID生成器
 */
public class SnowflakeIdGenerator implements IdentifierGenerator {

    private static final Logger log = LoggerFactory.getLogger(SnowflakeIdGenerator.class);
    private static final Lazy<KeyGenerator> KEY_GENERATOR = Lazy.of(SnowflakeIdGenerator::init);

    private static KeyGenerator init(){
        Long workerId = genWorkerIdByIp();
        // setWorkerId is static, so the worker id is set on the class before the instance is
        // created.
        DefaultKeyGenerator.setWorkerId(workerId);
        log.info("启用雪花算法分布式主键生成器，workerId值为[{}]。",workerId);
        return new DefaultKeyGenerator();
    }

    /**
     * 通过IP地址生成workId，范围在 0~1023 之间
     * @see io.shardingsphere.core.keygen.DefaultKeyGenerator
     */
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
                    // For IPv6 this keeps the low six bits of each of the 16 bytes, so the sum is
                    // at most 16×63 = 1008.
                    workerId += byteNum & 0B111111;
                }
            }
            return workerId;
        } catch (final UnknownHostException ex) {
            // If the host cannot be resolved, key generation fails with FrameException instead of
            // using a default worker id.
            throw FrameException.of("通过IP生成workerId工作码失败:"+ex.getMessage(),ex);
        }
    }

    /** 根据雪花算法生成唯一的long类型id */
    @NotNull
    public static Long generateKey(){
        return KEY_GENERATOR.get().generateKey().longValue();
    }

    @Override
    public Serializable generate(SharedSessionContractImplementor sharedSessionContractImplementor, Object object) {
        // Ignores the session and the entity, so each entity using this generator gets a fresh
        // snowflake long.
        return generateKey();
    }

}
