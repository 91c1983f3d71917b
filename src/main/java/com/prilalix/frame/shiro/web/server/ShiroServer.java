/*
 * Issues and reads JWT tokens carrying a user's id, enabled flag, role codes, permission codes and
 * two timestamps, signed with the configured secret. sign builds a ShiroUser and calls
 * flushShiroUser, which reloads roles and permissions through UserServer and re-signs the token;
 * signInByCookie writes that token to a cookie and signOutByCookie expires it. verifyToken goes
 * the other way, rebuilding a ShiroUser from the token claims alone, while getMe takes the current
 * Shiro principal and loads the full User from the database.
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
public class ShiroServer {


    @Autowired
    private ShiroProperties properties;


    @Autowired
    private UserServer userServer;


    /**
     * 获取当前用户信息
     *
     * @return 当前用户信息
     */
    @NotNull
    public User getMe() {
        ShiroUser shiroUser = getCurrentShiroUser();
        if (shiroUser == null)
            throw new AuthorizationException("未登录");
        User user = userServer.read(Long.valueOf(shiroUser.getId()), "401");
        // The enabled check uses the freshly loaded User, not the token's enabled claim, so
        // disabling a user takes effect here even while the token still verifies.
        if (!user.getEnabled())
            throw new LockedAccountException("用户已禁用。");
        return user;
    }

    /**
     * 获取当前登录用户，如果未登录返回null
     *
     * @return 当前登录用户
     */
    @Nullable
    public ShiroUser getCurrentShiroUser() {
        Object principal = SecurityUtils.getSubject().getPrincipal();
        // Null both when nobody is logged in and when the principal is some other type.
        return principal instanceof ShiroUser ? (ShiroUser) principal : null;
    }


    /**
     * 根据Token获取用户信息
     *
     * @param token token
     * @return ShiroUser 安全用户
     */
    @NotNull
    public ShiroUser verifyToken(@NotNull String token) {
        // The listed names are the claims to extract; below, Long.valueOf throws
        // NumberFormatException if tokenTime or permissionTime is absent, while an absent enabled
        // or rememberMe claim becomes false.
        Map<String, String> params = JwtUtil.verify(
                properties.getSecret(),
                token,
                "id",
                "permissions",
                "roles",
                "tokenTime",
                "enabled",
                "permissionTime",
                "rememberMe"
        );
        ShiroUser shiroUser = new ShiroUser();
        shiroUser.setId(params.get("id"));
        shiroUser.setEnabled(Boolean.valueOf(params.get("enabled")));
        shiroUser.setPermissions(params.get("permissions"));
        shiroUser.setRoles(params.get("roles"));
        shiroUser.setTokenTime(Long.valueOf(params.get("tokenTime")));
        shiroUser.setPermissionTime(Long.valueOf(params.get("permissionTime")));
        shiroUser.setRememberMe(Boolean.parseBoolean(params.get("rememberMe")));
        // The token string is kept on the object, so signInByCookie can write it back without
        // re-signing.
        shiroUser.setToken(token);
        return shiroUser;
    }

    /**
     * 登录
     *
     * @param user       用户信息
     * @param rememberMe 是否保持登录
     * @return 用户安全对象
     */
    @SuppressWarnings("WeakerAccess")
    public ShiroUser sign(@NotNull User user, boolean rememberMe) {
        if (!user.getEnabled()) {
            throw new LockedAccountException("用户已禁用。");
        }
        ShiroUser shiroUser = new ShiroUser();
        shiroUser.setId(user.getId().toString());
        shiroUser.setRememberMe(rememberMe);
        // flushPermission true reloads the user by id, so roles and permissions come from the
        // stored record rather than from the User passed in; this call is also what sets the
        // token.
        flushShiroUser(shiroUser, true);
        return shiroUser;
    }


    /**
     * 登陆并保存用户信息到cookie
     *
     * @param response   响应
     * @param user       用户信息
     * @param rememberMe 是否保持登录
     * @return 用户安全对象
     */
    public ShiroUser signInByCookie(@NotNull HttpServletResponse response, @NotNull User user, boolean rememberMe) {
        ShiroUser shiroUser = sign(user, rememberMe);
        signInByCookie(response, shiroUser);
        return shiroUser;
    }

    /**
     * 登陆并保存用户信息到cookie
     *
     * @param response  响应
     * @param shiroUser 用户安全对象
     */
    public void signInByCookie(@NotNull HttpServletResponse response, @NotNull ShiroUser shiroUser) {
        Cookie cookie = new Cookie(properties.getTokenName(), shiroUser.getToken());
        cookie.setPath("/");
        // The expire time is divided by 1000 for a max-age in seconds, e.g. 604800000 becomes
        // 604800 (seven days); the lifetime is the same whether or not rememberMe is set.
        cookie.setMaxAge((int) (properties.getExpireTime() / 1000));
        response.addCookie(cookie);
    }


    /**
     * 退出，清除登录信息
     *
     * @param response 响应
     */
    public void signOutByCookie(@NotNull HttpServletResponse response) {
        Cookie cookie = new Cookie(properties.getTokenName(), "");
        cookie.setPath("/");
        // Max-age 0 tells the browser to delete the cookie; name and path must match the login
        // cookie, otherwise the login cookie is left in place.
        cookie.setMaxAge(0);
        response.addCookie(cookie);
    }

    /**
     * 刷新授权信息，注意，编辑或修改当前授权用户授权信息修改后需要调用本方法，否则，当前用户授权信息不会更新！
     */
    @SuppressWarnings("WeakerAccess")
    public void flushShiroUser(ShiroUser shiroUser, boolean flushPermission) {
        // tokenTime changes on every call while permissionTime changes only when permissions are
        // reloaded, so the two track token age and permission age separately.
        shiroUser.setTokenTime(System.currentTimeMillis());
        if (flushPermission) {
            User user = userServer.read(Long.valueOf(shiroUser.getId()));
            shiroUser.setEnabled(user.getEnabled());
            shiroUser.setRoles(getUserAllRoles(user));
            shiroUser.setPermissions(userServer.getUserAllPermissions(user));
            shiroUser.setPermissionTime(System.currentTimeMillis());
        }
        // Signing comes last so the claims reflect the fields just set; the previous token on this
        // ShiroUser was built from the old values, so callers must pass on the new one, for
        // example via signInByCookie.
        shiroUser.setToken(
                JwtUtil.sign(
                        properties.getSecret(),
                        shiroUser.signParams()));
    }


    /*   私有方法   */

    /**
     * 获取用户所有角色Code，以逗号分隔
     *
     * @param user 用户
     * @return 用户所有角色Code集合
     */
    private String getUserAllRoles(User user) {
        return CollectionUtils.joinToString(
                user.roleList(),
                ",",
                "",
                "",
                Role::getCode
        );
    }

}
