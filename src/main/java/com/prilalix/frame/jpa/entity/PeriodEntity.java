/*
 * Mapped superclass that adds NOT NULL creation and update timestamps to entities. Hibernate fills
 * createTime on insert and refreshes updateTime on every update. The field initializers give both
 * values before the entity is first persisted.
 */
package com.prilalix.frame.jpa.entity;

import io.swagger.annotations.ApiModelProperty;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.EntityListeners;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

/**
 * jpa自动生成创建和更新时间
 */
@MappedSuperclass
@EntityListeners(AuditingEntityListener.class)
public abstract class PeriodEntity extends BaseEntity {

    /**
     * The initializer gives new objects a value before the insert, when Hibernate sets the
     * creation time.
     */
    @CreationTimestamp
    @Column(columnDefinition = "datetime NOT NULL comment '创建时间'")
    @ApiModelProperty("创建时间")
    private LocalDateTime createTime = LocalDateTime.now();

    /**
     * Field initializers run in declaration order, so a new object starts with updateTime equal to
     * createTime.
     */
    @UpdateTimestamp
    @Column(columnDefinition = "datetime NOT NULL comment '更新时间'")
    @ApiModelProperty("最后更新时间")
    private LocalDateTime updateTime = createTime;

    public LocalDateTime getCreateTime() {
        return this.createTime;
    }

    public LocalDateTime getUpdateTime() {
        return this.updateTime;
    }

    public void setCreateTime(final LocalDateTime createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(final LocalDateTime updateTime) {
        this.updateTime = updateTime;
    }
}
