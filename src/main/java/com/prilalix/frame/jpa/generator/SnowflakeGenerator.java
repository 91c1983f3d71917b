/*
 * Produces long primary keys from ShardingSphere's DefaultKeyGenerator, with a worker id taken
 * from the low bits of the local IP address. The generator is built by init and held in
 * KEY_GENERATOR, and Hibernate's generate, generateId and generateKey all draw keys from that
 * holder.
 */
package com.prilalix.frame.jpa.generator;

import com.prilalix.frame.core.exception.FrameException;
import com.prilalix.frame.core.utils.Lazy;

import io.shardingsphere.core.keygen.DefaultKeyGenerator;
import io.shardingsphere.core.keygen.KeyGenerator;
import io.shardingsphere.core.keygen.TimeService;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.validation.constraints.NotNull;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.IdentifierGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 说明：分布式Id生成器，该算法的核心是产生一个key
 *
 */
public class SnowflakeGenerator implements IdentifierGenerator {

    private final static Logger log = LoggerFactory.getLogger(SnowflakeGenerator.class);

    private static final Lazy<KeyGenerator> KEY_GENERATOR = Lazy.of(SnowflakeGenerator::init);

    /**
     * 根据IP生成 WorkId 并创建主键生成器
     */
    private static KeyGenerator init() {
        //启动该算法 设置workId
        Long workerId = genWorkerIdByIp();
        // setWorkerId and setTimeService are static, class-wide settings, so they are applied
        // before the generator instance is created and before any key is drawn.
        DefaultKeyGenerator.setWorkerId(workerId);

        //将当前时间向前偏移固定毫秒数作为时间来源
        DefaultKeyGenerator.setTimeService(new TimeService() {
            @Override
            public long getCurrentMillis() {
                // The time part of every key comes from this shifted clock; raising the constant
                // would move new keys back in time and risk repeating keys already stored.
                return System.currentTimeMillis() - 90021416859L;
            }
        });
        log.info("\u542f\u7528\u96ea\u82b1\u7b97\u6cd5\u5206\u5e03\u5f0f\u4e3b\u952e\u751f\u6210\u5668\uff0cworkerId\u503c\u4e3a[{}]\u3002", workerId);
        return new DefaultKeyGenerator();
    }

    /**
     * 根据IP地址计算workId
     */
    private static Long genWorkerIdByIp() {
        try {
            InetAddress address = InetAddress.getLocalHost();
            byte[] ipAddressByteArray = address.getAddress();
            return getWorkerId(ipAddressByteArray);
        } catch (UnknownHostException e) {
            // A local host name that cannot be resolved stops key generation outright rather than
            // falling back to a default worker id.
            throw FrameException.of("\u901a\u8fc7IP\u751f\u6210workerId\u5de5\u4f5c\u7801\u5931\u8d25:" + e.getMessage(), e);
        }
    }

    private static Long getWorkerId(byte[] bytes) {
        long workerId = 0;
        // IPv4 and IPv6 alike: the low 10 bits of the address (the most a worker id holds), so
        // hosts of one /22 network never share one; other lengths yield 0.
        if (bytes.length == 4 || bytes.length == 16) {
            workerId = ((bytes[bytes.length - 2] & 0x03L) << 8) | (bytes[bytes.length - 1] & 0xFF);
        }
        return workerId;
    }


    /**
     * @return long 方式的 主键
     */
    @NotNull
    public static long generateId() {
        return KEY_GENERATOR.get().generateKey().longValue();
    }

    /**
     * @return String 方式的 主键
     */
    @NotNull
    public static String generateKey() {
        return KEY_GENERATOR.get().generateKey().toString();
    }

    @Override
    public Serializable generate(SharedSessionContractImplementor session, Object object) {
        // The id is a boxed long, so entities using this generator need an id type compatible with
        // Long.
        return generateId();
    }
}
