package com.prilalix.frame;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class FrameStartTest {
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private RedissonClient redissonClient;

    @Test
    void startsWithTablesAndRedisson() {
        Integer tables = jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name = ?",
                Integer.class, "sys_config");
        assertThat(tables).isEqualTo(1);
        assertThat(redissonClient.getKeys().count()).isGreaterThanOrEqualTo(0);
        assertThat(redissonClient.getNodesGroup().pingAll()).isTrue();
    }
}
