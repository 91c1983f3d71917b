/*
 * JPA join entity linking one user to one role, cached with the nonstrict read-write strategy;
 * both references are lazy and required.
 */
package com.prilalix.frame.auth.entity;

import com.prilalix.frame.jpa.entity.SnowflakeEntity;

import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class UserRole extends SnowflakeEntity {

    /**
     * Owning side of User.userRoleList through its mappedBy "user", so this field decides which
     * user a link row belongs to; it is hidden from the API docs.
     */
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @ApiModelProperty(hidden = true)
    private User user;
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @ApiModelProperty("角色")
    private Role role;

    public User getUser() {
        return user;
    }

    public Role getRole() {
        return role;
    }

    public void setUser(final User user) {
        this.user = user;
    }

    public void setRole(final Role role) {
        this.role = role;
    }
}
