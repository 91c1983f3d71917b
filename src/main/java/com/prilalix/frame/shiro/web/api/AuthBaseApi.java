/*
 * Handles login by phone or by username, logout, reading the current user's profile and changing
 * the password, all under /base/auth. Both login endpoints look up a User by their identifier and
 * go through the private login helper. That helper rejects a missing user, then a wrong password,
 * before ShiroSdk signs the user in and writes the cookie to the response. The profile and
 * password endpoints require a signed-in user and read it from ShiroSdk.getMe(). Failures are
 * raised through Bizs assertions carrying message keys rather than returned as values.
 */
package com.prilalix.frame.shiro.web.api;

import com.prilalix.frame.core.Ret;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.shiro.ShiroUser;
import com.prilalix.frame.shiro.web.entity.User;
import com.prilalix.frame.shiro.web.server.PermissionSdk;
import com.prilalix.frame.shiro.web.server.ShiroSdk;
import com.prilalix.frame.shiro.web.server.UserSdk;
import com.prilalix.frame.swagger.ApiRet;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.shiro.authz.annotation.RequiresUser;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 认证
 */
@RestController
@Api(tags = "auth-认证")
@RequestMapping("/base/auth")
public class AuthBaseApi {

    @Autowired
    private UserSdk userSdk;
    @Autowired
    private ShiroSdk shiroSdk;
    @Autowired
    private PermissionSdk permissionSdk;

    @PostMapping("/login/tel")
    @ApiOperation(value = "手机登录", notes = "使用手机和密码登录。")
    public Ret<ShiroUser> telLogin(@Valid AuthBaseDto.TelLogin dto, HttpServletResponse response) {
        // getByTel yields null for an unknown number; login turns that into the sys.user.notExists
        // failure.
        User user = userSdk.getByTel(dto.getTel());
        ShiroUser shiroUser = login(response, user, dto.getPassword(), dto.isRememberMe());
        return Ret.ok(shiroUser);
    }

    @ApiOperation(value = "账号登录", notes = "使用账号和密码登录。")
    @PostMapping("/login/username")
    public Ret<ShiroUser> usernameTel(@Valid AuthBaseDto.UsernameLogin dto, HttpServletResponse response) {
        User user = userSdk.getByUsername(dto.getUsername());
        ShiroUser shiroUser = login(response, user, dto.getPassword(), dto.isRememberMe());
        return Ret.ok(shiroUser);
    }

    @PostMapping("/logout")
    @ApiOperation(value = "注销登录", notes = "用户将长时间离开系统时注销登录。")
    public Ret<?> logout(HttpServletResponse response) {
        // Carries no @RequiresUser, so it can be called without a session.
        shiroSdk.signOutByCookie(response);
        return Ret.ok();
    }

    @RequiresUser
    @ApiRet("id,username,nickname,img,sex,subscribe,permissions(用户所有权限)")
    @GetMapping("/user")
    @ApiOperation(value = "获取用户信息", notes = "获取用户角色、权限等信息。")
    public Ret<User> getInfo() {
        User user = shiroSdk.getMe();
        // The result of select is cast to User, so select must return a User instance or this line
        // throws ClassCastException.
        User vo = (User) user.select("id,username,nickname,img,sex,subscribe,permissions");
        // The permissions field on the projection is replaced with what getAllRolePermissions
        // computes for the full user, so the response does not carry the stored permissions string
        // as-is.
        vo.setPermissions(userSdk.getAllRolePermissions(user));
        return Ret.ok(vo);
    }

    @RequiresUser
    @PatchMapping("/user/password")
    @ApiOperation(value = "修改密码", notes = "修改密码。")
    public Ret<?> changePassword(@Valid AuthBaseDto.ChangePassword dto) {
        User user = shiroSdk.getMe();
        // On mismatch the assertion fails with sys.user.passwordError and changePassword is never
        // reached.
        Bizs.assertTrue(userSdk.checkPassword(user, dto.getOldPassword()), "sys.user.passwordError");
        userSdk.changePassword(user, dto.getNewPassword());
        return Ret.ok();
    }

    /**
     * The null check runs first so checkPassword never receives a null user, and a failed password
     * check stops before any cookie is written; the two failures use different message keys.
     */
    private ShiroUser login(HttpServletResponse response, @Nullable User user, String password, boolean rememberMe) {
        Bizs.assertNotNull(user, "sys.user.notExists");
        Bizs.assertTrue(userSdk.checkPassword(user, password), "sys.user.passwordError");
        return shiroSdk.signInByCookie(response, user, rememberMe);
    }
}
