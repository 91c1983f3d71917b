/*
 * Exposes login, logout, current-user and password-change endpoints under /base/auth. Both login
 * endpoints load a User from UserSdk, by phone or by username, and then share the private login
 * helper. That helper checks that the user exists and that the password matches, after which
 * ShiroSdk.loginToCookie writes to the response and returns the ShiroUser. Logout passes the
 * response to ShiroSdk.logoutByCookie. The two @RequiresUser endpoints read the current user
 * through ShiroSdk.getMe, so they depend on an earlier login.
 */
package com.prilalix.frame.shiro.api.base;

import com.prilalix.frame.core.Ret;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.shiro.dto.ShiroUser;
import com.prilalix.frame.shiro.entity.Role;
import com.prilalix.frame.shiro.entity.User;
import com.prilalix.frame.shiro.entity.UserRole;
import com.prilalix.frame.shiro.service.ShiroSdk;
import com.prilalix.frame.shiro.service.UserSdk;
import com.prilalix.frame.swagger.ApiRet;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.stream.Collectors;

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

@RestController
@Api(tags = "auth-认证")
@RequestMapping("/base/auth")
public class AuthBaseApi {
    @Autowired
    private UserSdk userSdk;
    @Autowired
    private ShiroSdk shiroSdk;

    @PostMapping("/login/tel")
    @ApiOperation(value = "手机登录", notes = "使用手机和密码登录。")
    public Ret<ShiroUser> telLogin(@Valid AuthBaseDto.TelLogin dto, HttpServletResponse response) {
        // getByTel may return null for an unknown phone number, and login turns that into the
        // sys.user.notExists failure.
        User user = userSdk.getByTel(dto.getTel());
        ShiroUser shiroUser = login(response, user, dto.getPassword(), dto.isRememberMe());
        return Ret.ok(shiroUser);
    }

    @ApiOperation(value = "账号登录", notes = "使用账号和密码登录。")
    @PostMapping("/login/username")
    public Ret<ShiroUser> usernameTel(@Valid AuthBaseDto.UsernameLogin dto, HttpServletResponse response) {
        // Same flow as phone login; only the lookup key differs.
        User user = userSdk.getByUsername(dto.getUsername());
        ShiroUser shiroUser = login(response, user, dto.getPassword(), dto.isRememberMe());
        return Ret.ok(shiroUser);
    }

    @PostMapping("/logout")
    @ApiOperation(value = "注销登录", notes = "用户将长时间离开系统时注销登录。")
    public Ret<?> logout(HttpServletResponse response) {
        shiroSdk.logoutByCookie(response);
        return Ret.ok();
    }

    @RequiresUser
    @ApiRet("id,username,nickname,img,sex,subscribe,permissions(用户所有权限,包括角色权限),userRole[role[id,code,name]]")
    @GetMapping("/user")
    @ApiOperation(value = "获取用户信息", notes = "获取用户角色、权限等信息。")
    public Ret<User> getInfo() {
        User user = shiroSdk.getMe();
        // The field list here and in the two select calls below must stay in step with the @ApiRet
        // description above.
        User vo = (User) user.select("id,username,nickname,img,sex,subscribe");
        // Permissions come from UserSdk and, per the @ApiRet note, include those granted through
        // roles as well as direct ones.
        vo.setPermissions(userSdk.getUserAllPermissions(user));
        vo.setUserRoleList(user.getUserRoleList().stream().map(it -> {
            UserRole userRole = (UserRole) it.select("");
            userRole.setRole((Role) it.getRole().select("id,code,name"));
            return userRole;
        }).collect(Collectors.toList()));
        return Ret.ok(vo);
    }

    @RequiresUser
    @PatchMapping("/user/password")
    @ApiOperation(value = "修改密码", notes = "修改密码。")
    public Ret<?> changePassword(@Valid AuthBaseDto.ChangePassword dto) {
        User user = shiroSdk.getMe();
        // The old password must match before anything changes; otherwise the request fails with
        // sys.user.passwordError and the stored password is left untouched.
        Bizs.assertTrue(userSdk.checkPassword(user, dto.getOldPassword()), "sys.user.passwordError");
        userSdk.changePassword(user, dto.getNewPassword());
        return Ret.ok();
    }

    /**
     * Order matters here: the null check must come before checkPassword, which receives the user,
     * and the cookie is written only after both checks pass. A missing user and a wrong password
     * produce different message keys.
     */
    private ShiroUser login(HttpServletResponse response, @Nullable User user, String password, boolean rememberMe) {
        Bizs.assertNotNull(user, "sys.user.notExists");
        Bizs.assertTrue(userSdk.checkPassword(user, password), "sys.user.passwordError");
        return shiroSdk.loginToCookie(response, user, rememberMe);
    }
}
