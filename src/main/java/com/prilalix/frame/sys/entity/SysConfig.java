/*
 * Stores one configuration object per Java class as a row of JSON text, keyed by a unique class
 * name. SysConfigSdk reads and writes these rows. Hibernate fills the two timestamps on insert and
 * update, and the entity may be held in the second-level cache.
 */
package com.prilalix.frame.sys.entity;

import com.prilalix.frame.jpa.entity.PeriodEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

@Entity
@ApiModel(description = "系统配置")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@EntityListeners(AuditingEntityListener.class)
public class SysConfig extends PeriodEntity {

    /**
     * Fully qualified class name of the stored configuration; it is unique, so each class has at
     * most one row.
     */
    @Column(columnDefinition = "varchar(250) NOT NULL comment '配置类'", unique = true)
    @ApiModelProperty("配置类")
    private String clazz;

    /**
     * Serialized configuration as JSON; the column is never null, and SysConfigSdk seeds it with
     * [] or {}.
     */
    @Column(columnDefinition = "longtext NOT NULL comment '配置数据'")
    @ApiModelProperty("配置数据")
    private String json;

    @CreationTimestamp
    @Column(columnDefinition = "datetime NOT NULL comment '创建时间'")
    @ApiModelProperty("创建时间")
    private LocalDateTime createTime = LocalDateTime.now();

    /**
     * Starts equal to createTime because field initializers run in order, so a fresh entity has
     * identical timestamps until Hibernate overwrites them.
     */
    @UpdateTimestamp
    @Column(columnDefinition = "datetime NOT NULL comment '更新时间'")
    @ApiModelProperty("最后更新时间")
    private LocalDateTime updateTime = createTime;
    
    public String getClazz() { return clazz; }

    public String getJson() { return json; }

    @Override
    public LocalDateTime getCreateTime() { return createTime;  }

    @Override
    public LocalDateTime getUpdateTime() {  return updateTime; }

    public void setClazz(String clazz) {   this.clazz = clazz;   }

    public void setJson(String json) { this.json = json; }

    @Override
    public void setCreateTime(LocalDateTime createTime) { this.createTime = createTime; }

    @Override
    public void setUpdateTime(LocalDateTime updateTime) { this.updateTime = updateTime; }

}
