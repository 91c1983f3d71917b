/*
 * Join entity that links one User to one Role; its id comes from the Snowflake base entity. Both
 * references are required and loaded lazily. It holds the foreign key behind User.userRoleList.
 */
package com.prilalix.frame.shiro.entity;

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

	/**
	 * This side owns the link, so it must point to the user whose list holds this row.
	 */
	public void setUser(final User user) {
		this.user = user;
	}

	public void setRole(final Role role) {
		this.role = role;
	}
}
