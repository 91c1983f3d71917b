/*
 * Base for entities whose Long primary key is produced inside the application by a Hibernate
 * generator, not by the database.
 */
package com.prilalix.frame.jpa.entity;

import com.prilalix.frame.jpa.generator.SnowflakeGenerator;

import io.swagger.annotations.ApiModelProperty;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.GenericGenerator;

/**
 * 雪花算法主键实体基类，主键由 {@link SnowflakeGenerator} 生成
 */
@MappedSuperclass
public abstract class SnowflakeEntity extends IdEntity<Long> {

    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "com.prilalix.frame.jpa.generator.SnowflakeGenerator")
    @ApiModelProperty("id")
    private Long id;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }
}
