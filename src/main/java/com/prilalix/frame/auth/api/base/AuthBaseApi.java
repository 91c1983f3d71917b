/*
 * Serves the authentication endpoints under /base/auth: login by phone or by username, logout,
 * reading the current user, and changing its password. Both login endpoints fetch the user by the
 * submitted identifier and pass it to the private login helper. That helper asserts the user
 * exists and the password matches before authSdk.login produces the returned AuthUser. When a Bizs
 * assertion fails, the request stops with a message key. The user-info and password endpoints are
 * guarded by Shiro's @RequiresUser and act on authSdk.current(), so they depend on state set by an
 * earlier login.
 */
package com.prilalix.frame.auth.api.base;

import com.prilalix.frame.auth.dto.AuthUser;
import com.prilalix.frame.auth.entity.User;
import com.prilalix.frame.auth.entity.UserRole;
import com.prilalix.frame.auth.service.AuthSdk;
import com.prilalix.frame.auth.service.UserSdk;
import com.prilalix.frame.core.dto.Ret;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.doc.annotation.ApiRet;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import lombok.val;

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
    private AuthSdk authSdk;

    /**
     * 手机登录
     *
     * @param dto dto
     * @return re
     */
    @PostMapping("/login/tel")
    @ApiOperation(value = "手机登录", notes = "使用手机和密码登录。")
    public Ret<AuthUser> telLogin(@Valid AuthBaseDto.TelLogin dto, HttpServletResponse response) {
        // The lookup result is passed on unchecked; login rejects a missing user with
        // sys.user.notExists.
        val user = userSdk.getByTel(dto.getTel());
        val authUser = login(response, user, dto.getPassword(), dto.isRememberMe());
        return Ret.ok(authUser);
    }

    /**
     * 账号登录
     *
     * @param dto dto
     * @return re
     */
    @ApiOperation(value = "账号登录", notes = "使用账号和密码登录。")
    @PostMapping("/login/username")
    public Ret<AuthUser> usernameTel(@Valid AuthBaseDto.UsernameLogin dto, HttpServletResponse response) {
        val user = userSdk.getByUsername(dto.getUsername());
        val authUser = login(response, user, dto.getPassword(), dto.isRememberMe());
        return Ret.ok(authUser);
    }

    /**
     * 注销
     *
     * @return re
     */
    @PostMapping("/logout")
    @ApiOperation(value = "注销登录", notes = "用户将长时间离开系统时注销登录。")
    public Ret<?> logout() {
        authSdk.logout();
        return Ret.ok();
    }

    /**
     * 获取本账号的用户信息
     *
     * @return re
     */
    @RequiresUser
    @ApiRet("id,username,nickname,img,sex,subscribe,permissions(用户所有权限,包括角色权限),userRole[role[id,code,name]]")
    @GetMapping("/user")
    @ApiOperation(value = "获取用户信息", notes = "获取用户角色、权限等信息。")
    public Ret<User> getInfo() {
        val user = authSdk.current();
        // The response object comes from select with an explicit field list; password, salt, tel
        // and the WeChat identifiers are not in that list.
        val vo = (User) user.select("id,username,nickname,img,sex,subscribe");
        // Permissions are computed by userSdk from the whole user rather than copied from the
        // user's own permissions column, which holds only its special permissions.
        vo.setPermissions(userSdk.getUserAllPermissions(user));
        // Each role link is rebuilt with select("") and given a role reduced to id, code and name,
        // matching the shape declared in @ApiRet; this walks the lazy userRoleList and each lazy
        // role.
        vo.setUserRoleList(user.getUserRoleList().stream().map(it -> {
            val userRole = (UserRole) it.select("");
            userRole.setRole(it.getRole().select("id,code,name"));
            return userRole;
        }).collect(Collectors.toList()));
        return Ret.ok(vo);
    }

    @RequiresUser
    @PatchMapping("/user/password")
    @ApiOperation(value = "修改密码", notes = "修改密码。")
    public Ret<?> changePassword(@Valid AuthBaseDto.ChangePassword dto) {
        val user = authSdk.current();
        // The old password must verify before the new one is stored; on a mismatch the request
        // fails with sys.user.passwordError and nothing is changed.
        Bizs.assertTrue(userSdk.checkPassword(user, dto.getOldPassword()), "sys.user.passwordError");
        userSdk.changePassword(user, dto.getNewPassword());
        return Ret.ok();
    }

    /*--------------------------------------------------------------- 内部方法 ---------------------------------------------------------------*/

    private AuthUser login(HttpServletResponse response, @Nullable User user, String password, boolean rememberMe) {
        // Existence is checked first because checkPassword receives the user, so an unknown
        // identifier and a wrong password give different message keys.
        Bizs.assertNotNull(user, "sys.user.notExists"); // 用户是否存在

        // 密码是否正确
        Bizs.assertTrue(userSdk.checkPassword(user, password), "sys.user.passwordError");

        return authSdk.login(user);
    }
}
