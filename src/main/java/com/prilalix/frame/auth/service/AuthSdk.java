/*
 * Links the User entity to Shiro's current subject. login turns a user into an AuthUser principal
 * holding the id, role codes and permission strings, then logs it in. current reads that principal
 * back and reloads the User through UserSdk. Both reject disabled users with
 * LockedAccountException, and current throws AuthorizationException when nobody is logged in;
 * ShiroExceptionAdvice maps these to response codes.
 */
package com.prilalix.frame.auth.service;

import com.prilalix.frame.auth.dto.AuthUser;
import com.prilalix.frame.auth.entity.Role;
import com.prilalix.frame.auth.entity.User;
import com.prilalix.frame.auth.shiro.AuthUserToken;
import com.prilalix.frame.core.utils.StringUtils;

import java.util.Arrays;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authz.AuthorizationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

@Service
public class AuthSdk {
	@Autowired
	private UserSdk userSdk;

	@NotNull
	public User current() {
		AuthUser authUser = getAuthUser();
		if (authUser == null) {
			throw new AuthorizationException("未登录");
		}
		// ofUser stored the id as a string, so it is parsed back to Long before reloading.
		User user = userSdk.read(Long.valueOf(authUser.getId()), "401");
		if (user.getIsDisable()) {
			throw new LockedAccountException("用户已禁用。");
		}
		return user;
	}

	@Nullable
	public AuthUser getAuthUser() {
		Object principal = SecurityUtils.getSubject().getPrincipal();
		// Any other principal, including none, gives null.
		return principal instanceof AuthUser ? (AuthUser) principal : null;
	}

	public AuthUser login(User user) {
		if (user.getIsDisable()) {
			throw new LockedAccountException("用户已禁用。");
		}
		AuthUser authUser = ofUser(user);
		SecurityUtils.getSubject().login(new AuthUserToken(authUser));
		// The token is the Shiro session id, read after login so that it belongs to the logged-in
		// subject.
		authUser.setToken(String.valueOf(SecurityUtils.getSubject().getSession().getId()));
		return authUser;
	}

	public void logout() {
		SecurityUtils.getSubject().logout();
	}

	private AuthUser ofUser(User user) {
		AuthUser authUser = new AuthUser();
		authUser.setId(user.getId().toString());
		authUser.setEnabled(!user.getIsDisable());
		authUser.setRoles(user.roleList().stream().map(Role::getCode).collect(Collectors.toSet()));
		String allPermissions = userSdk.getUserAllPermissions(user);
		// 无权限的角色会在拼接中留下空段，空串不是 Shiro 可解析的权限，故去掉
		authUser.setPermissions(Arrays.stream(allPermissions.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toSet()));
		return authUser;
	}
}
