/*
 * Issues, verifies and refreshes JWT login tokens for Apache Shiro and resolves the current user.
 * sign checks that the user is enabled, then flushShiroUser loads roles and permissions and signs
 * a token with the configured secret. signInByCookie writes that token to a cookie, and
 * verifyToken rebuilds a ShiroUser from a presented token's claims. getMe reads the principal from
 * the Shiro subject and reloads the User from storage.
 */
package com.prilalix.frame.shiro.web.server;

import com.prilalix.frame.core.utils.CollectionUtils;
import com.prilalix.frame.shiro.JwtUtil;
import com.prilalix.frame.shiro.ShiroProperties;
import com.prilalix.frame.shiro.ShiroUser;
import com.prilalix.frame.shiro.web.entity.Role;
import com.prilalix.frame.shiro.web.entity.User;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authz.AuthorizationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

@Service
public class ShiroSdk {
    @Autowired
    private ShiroProperties properties;

    @Autowired
    private UserSdk userSdk;


    /**
     * 获取我
     */
    @NotNull
    public User getMe() {
        ShiroUser shiroUser = getCurrentShiroUser();
        if (shiroUser == null) {
            throw new AuthorizationException("未登录");
        }
        // The principal holds the user id as a string, so it is parsed back to a Long before the
        // lookup.
        User user = userSdk.read(Long.valueOf(shiroUser.getId()), "401");

        // Rejects a disabled user even when their token is still valid, since the enabled flag is
        // re-read from storage here.
        if (!user.getEnabled()) {
            throw new LockedAccountException("用户已禁用。");
        }
        return user;
    }

    @Nullable
    public ShiroUser getCurrentShiroUser() {
        Object principal = SecurityUtils.getSubject().getPrincipal();
        return principal instanceof ShiroUser ? (ShiroUser) principal : null;
    }


    @NotNull
    public ShiroUser verifyToken(@NotNull String token) {
        // The listed claim names are the ones read below; a missing tokenTime or permissionTime
        // makes Long.valueOf throw NumberFormatException, while a missing enabled flag parses as
        // false.
        Map<String, String> params = JwtUtil.verify(properties.getSecret(), token,
                "id", "permissions", "roles", "tokenTime", "enabled", "permissionTime", "rememberMe");
        ShiroUser shiroUser = new ShiroUser();
        shiroUser.setId(params.get("id"));

        shiroUser.setEnabled(Boolean.valueOf(params.get("enabled")));

        shiroUser.setPermissions(params.get("permissions"));
        shiroUser.setRoles(params.get("roles"));
        shiroUser.setTokenTime(Long.valueOf(params.get("tokenTime")));
        shiroUser.setPermissionTime(Long.valueOf(params.get("permissionTime")));
        shiroUser.setRememberMe(Boolean.parseBoolean(params.get("rememberMe")));

        shiroUser.setToken(token);
        return shiroUser;
    }

    public ShiroUser sign(@NotNull User user, boolean rememberMe) {
        if (!user.getEnabled()) {
            throw new LockedAccountException("用户已禁用。");
        }
        ShiroUser shiroUser = new ShiroUser();
        shiroUser.setId(user.getId().toString());
        shiroUser.setRememberMe(rememberMe);
        flushShiroUser(shiroUser, true);
        return shiroUser;
    }

    public ShiroUser signInByCookie(@NotNull HttpServletResponse response, @NotNull User user, boolean rememberMe) {
        ShiroUser shiroUser = sign(user, rememberMe);
        signInByCookie(response, shiroUser);
        return shiroUser;
    }

    public void signInByCookie(@NotNull HttpServletResponse response, @NotNull ShiroUser shiroUser) {
        Cookie cookie = new Cookie(properties.getTokenName(), shiroUser.getToken());
        cookie.setPath("/");
        // Expiry is configured in milliseconds and cookies take seconds, so 7200000 becomes a max
        // age of 7200.
        cookie.setMaxAge((int) (properties.getExpireTime() / 1000L));
        response.addCookie(cookie);
    }

    public void signOutByCookie(@NotNull HttpServletResponse response) {
        Cookie cookie = new Cookie(properties.getTokenName(), "");
        cookie.setPath("/");
        // A max age of zero, with the same name and path, tells the browser to delete the login
        // cookie.
        cookie.setMaxAge(0);
        response.addCookie(cookie);
    }

    public void flushShiroUser(ShiroUser shiroUser, boolean flushPermission) {
        // tokenTime is renewed on every call, but roles, permissions and enabled are reloaded only
        // when flushPermission is true, so a plain refresh keeps the claims from the last full
        // load.
        shiroUser.setTokenTime(System.currentTimeMillis());
        if (flushPermission) {
            final User user = userSdk.read(Long.valueOf(shiroUser.getId()));
            shiroUser.setEnabled(user.getEnabled());
            shiroUser.setRoles(getUserAllRoles(user));
            shiroUser.setPermissions(userSdk.getUserAllPermissions(user));
            shiroUser.setPermissionTime(System.currentTimeMillis());
        }
        // The token is re-signed last so it reflects all fields set above.
        shiroUser.setToken(JwtUtil.sign(properties.getSecret(), shiroUser.signParams()));
    }

    private String getUserAllRoles(User user) {
        return CollectionUtils.joinToString(user.roleList(), ",", "", "", Role::getCode);
    }
}
