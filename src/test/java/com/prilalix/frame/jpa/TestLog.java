package com.prilalix.frame.jpa;

import com.prilalix.frame.jpa.entity.SnowflakeEntity;

import javax.persistence.Entity;

/**
 * 测试实体：雪花算法主键
 */
@Entity
public class TestLog extends SnowflakeEntity {
}
