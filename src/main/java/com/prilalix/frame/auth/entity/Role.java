/*
 * JPA entity for a role, held in Hibernate's second-level cache with the nonstrict read-write
 * strategy; it stores a unique code, a display name and its permissions as one comma-separated
 * string.
 */
package com.prilalix.frame.auth.entity;

import com.prilalix.frame.jpa.entity.PeriodEntity;

import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class Role extends PeriodEntity {
    /**
     * The column is unique and at most 18 characters, so two roles cannot share a code.
     */
    @NotNull
    @Column(unique = true, columnDefinition = "varchar(18) comment '角色英文名'")
    @ApiModelProperty("角色英文名")
    private String code;        //角色英文名
    @NotNull
    @Column(columnDefinition = "varchar(18) comment '角色名称'")
    @ApiModelProperty("角色名称")
    private String name;        //角色名称
    @NotNull
    @Column(columnDefinition = "text comment '权限列表，每个权限以英文逗号隔开'")
    @ApiModelProperty("权限列表，每个权限以英文逗号隔开")
    private String permissions = ""; //权限列表，每个权限以英文逗号隔开

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getPermissions() {
        return permissions;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setPermissions(final String permissions) {
        this.permissions = permissions;
    }
}
