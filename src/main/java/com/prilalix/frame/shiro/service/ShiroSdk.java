/*
 * Handles login state for Apache Shiro with JWT tokens. login checks the user is enabled and then
 * goes through flushAndLoginByShiroUser. That method stamps the token time, reloads roles and
 * permissions from UserSdk when asked, signs a JWT with the configured secret, and logs the
 * current Shiro subject in with a ShiroToken. verifyToken does the reverse, turning a signed token
 * back into a ShiroUser from its claims. The cookie helpers write that token under the configured
 * token name, or clear it. getMe and getCurrentShiroUser read the logged-in principal back from
 * the subject.
 */
package com.prilalix.frame.shiro.service;

import com.prilalix.frame.core.utils.CollectionUtils;
import com.prilalix.frame.shiro.ShiroProperties;
import com.prilalix.frame.shiro.dto.ShiroToken;
import com.prilalix.frame.shiro.dto.ShiroUser;
import com.prilalix.frame.shiro.entity.Role;
import com.prilalix.frame.shiro.entity.User;
import com.prilalix.frame.shiro.utils.JwtUtil;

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
   * 获取登录用户对应的User，如获取不到会抛异常
   *
   * @return 返回当前登录用户
   */
  @NotNull
  public User getMe() {
    // Throws AuthorizationException when no ShiroUser principal is present. Otherwise it reloads
    // the User by the id in the principal, so the enabled flag is checked against stored data and
    // not the token.
    final ShiroUser shiroUser = getCurrentShiroUser();
    if (shiroUser == null) {
      throw new AuthorizationException("未登录");
    }
    User user = userSdk.read(Long.valueOf(shiroUser.getId()), "401");
    if (!user.getEnabled()) {
      throw new LockedAccountException("用户已禁用。");
    }
    return user;
  }

  /**
   * 获取当前访问Shiro用户，没登录时为null
   *
   * @return 返回当前登录用户
   */
  @Nullable
  public ShiroUser getCurrentShiroUser() {
    final Object principal = SecurityUtils.getSubject().getPrincipal();
    // Any principal that is not a ShiroUser, including none at all, is treated as not logged in.
    return principal instanceof ShiroUser ? (ShiroUser) principal : null;
  }

  /**
   * 验证token，不合法或超时会抛异常
   *
   * @param token token
   * @return 返回当前shirouser
   */
  @NotNull
  public ShiroUser verifyToken(@NotNull String token) {
    // Checks the token with the configured secret and reads back the named claims, the same ones
    // that flushAndLoginByShiroUser signs through signParams.
    Map<String, String> params = JwtUtil.verify(properties.getSecret(), token, "id", "permissions",
        "roles",
        "tokenTime", "enabled", "permissionTime", "rememberMe");
    ShiroUser shiroUser = new ShiroUser();
    shiroUser.setId(params.get("id"));
    // Boolean.valueOf returns false for a missing value. Long.valueOf throws NumberFormatException
    // if tokenTime or permissionTime is missing.
    shiroUser.setEnabled(Boolean.valueOf(params.get("enabled")));
    shiroUser.setPermissions(params.get("permissions"));
    shiroUser.setRoles(params.get("roles"));
    shiroUser.setTokenTime(Long.valueOf(params.get("tokenTime")));
    shiroUser.setPermissionTime(Long.valueOf(params.get("permissionTime")));
    shiroUser.setRememberMe(Boolean.parseBoolean(params.get("rememberMe")));
    shiroUser.setToken(token);
    return shiroUser;
  }

  /**
   * 登录
   *
   * @param user       登录的用户
   * @param rememberMe 是否记住我
   * @return 返回ShiroUser
   */
  public ShiroUser login(@NotNull User user, boolean rememberMe) {
    if (!user.getEnabled()) {
      throw new LockedAccountException("用户已禁用。");
    }
    ShiroUser shiroUser = new ShiroUser();
    shiroUser.setId(user.getId().toString());
    shiroUser.setRememberMe(rememberMe);
    // Passes true so that a fresh login always loads the enabled flag, roles and permissions
    // before the token is signed.
    flushAndLoginByShiroUser(shiroUser, true);
    return shiroUser;
  }

  /**
   * 登录并把token放到cookie里
   *
   * @param response   response
   * @param user       登录的用户
   * @param rememberMe 是否记住我
   * @return 返回ShiroUser
   */
  public ShiroUser loginToCookie(
      @NotNull HttpServletResponse response,
      @NotNull User user,
      boolean rememberMe) {
    // Login must come first, because the token written to the cookie is only set during login.
    final ShiroUser shiroUser = login(user, rememberMe);
    writeTokenToCookie(response, shiroUser);
    return shiroUser;
  }

  /**
   * 把shiroUser对应的token写入cookie
   *
   * @param response  response
   * @param shiroUser 写入的shiroUser
   */
  public void writeTokenToCookie(
      @NotNull HttpServletResponse response,
      @NotNull ShiroUser shiroUser) {
    Cookie cookie = new Cookie(properties.getTokenName(), shiroUser.getToken());
    cookie.setPath("/");
    // The cookie lives as long as the configured expire time. For example, an expire time of 7
    // days gives 604800 seconds, cast to int.
    cookie.setMaxAge((int) properties.getExpireTime().getSeconds());
    response.addCookie(cookie);
  }

  /**
   * 登出并清空cookie
   *
   * @param response response
   */
  public void logoutByCookie(@NotNull HttpServletResponse response) {
    // An empty value with max age 0 tells the browser to drop the cookie; the name and the "/"
    // path match the cookie that writeTokenToCookie sets.
    Cookie cookie = new Cookie(properties.getTokenName(), "");
    cookie.setPath("/");
    cookie.setMaxAge(0);
    response.addCookie(cookie);
  }

  /**
   * 刷新并登录
   *
   * @param shiroUser       被刷新的shirouser数据
   * @param flushPermission 是否刷新权限
   */
  public void flushAndLoginByShiroUser(ShiroUser shiroUser, boolean flushPermission) {
    // tokenTime is renewed on every call. permissionTime changes only when permissions are
    // reloaded, so a refresh without flushPermission keeps the old roles, permissions and
    // permissionTime.
    shiroUser.setTokenTime(System.currentTimeMillis());
    //刷新权限
    if (flushPermission) {
      User user = userSdk.read(Long.valueOf(shiroUser.getId()));
      shiroUser.setEnabled(user.getEnabled());
      shiroUser.setRoles(getUserAllRoles(user));
      shiroUser.setPermissions(userSdk.getUserAllPermissions(user));
      shiroUser.setPermissionTime(System.currentTimeMillis());
    }
    // Signing happens after every field is set, so the token carries the updated values; the new
    // token replaces the old one on the ShiroUser.
    shiroUser.setToken(JwtUtil.sign(properties.getSecret(), shiroUser.signParams()));
    SecurityUtils.getSubject().login(new ShiroToken(shiroUser));
  }

  /**
   * Joins the codes of the user's roles with commas, for example "SYS.ADMIN,SYS.USER".
   */
  private String getUserAllRoles(User user) {
    return CollectionUtils
        .joinToString(user.roleList(), ",", "", "", Role::getCode);
  }
}
