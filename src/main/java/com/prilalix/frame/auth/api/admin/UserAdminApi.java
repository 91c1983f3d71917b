/*
 * Admin endpoints under /admin/user for searching and viewing users, creating and editing them,
 * toggling the disabled flag, changing permissions and roles, and logging in as a chosen user.
 * Most handlers load the User by id through UserSdk.read and hand it to a UserSdk, RoleSdk or
 * AuthSdk call. Read handlers build a fresh User from selected fields and rebuild its userRoleList
 * so the nested role fields match the @ApiRet strings.
 */
package com.prilalix.frame.auth.api.admin;

import com.prilalix.frame.auth.dto.AuthUser;
import com.prilalix.frame.auth.entity.Role;
import com.prilalix.frame.auth.entity.User;
import com.prilalix.frame.auth.entity.UserRole;
import com.prilalix.frame.auth.service.AuthSdk;
import com.prilalix.frame.auth.service.RoleSdk;
import com.prilalix.frame.auth.service.UserSdk;
import com.prilalix.frame.core.dto.Ret;
import com.prilalix.frame.core.utils.BeanPropertyUtils;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.doc.annotation.ApiRet;
import com.prilalix.frame.jpa.dto.PageRet;
import com.prilalix.frame.jpa.dto.SearchablePageDto;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>Description: 用户管理 </p >
 */
@RestController
@RequestMapping("/admin/user")
@Api(tags = "用户")
public class UserAdminApi {

    @Autowired
    private UserSdk userSdk;

    @Autowired
    private RoleSdk roleSdk;

    /**
     * Supplies the current admin for the password check and performs the log-in-as-user step.
     */
    @Autowired
    private AuthSdk authSdk;

    @GetMapping
    @ApiRet("id,username,tel,nickname,img,isDisable,createTime,userRoleList[role[id,name]]")
    @ApiOperation(value = "取用户列表", notes = "获取用户列表")
    public PageRet<User> list(@Valid SearchablePageDto dto) {
        // Paging and sorting come from the searchable DTO, while keyword and roleId are passed to
        // adminFind as filters.
        Pageable pageable = dto.toPageable();
        Page<User> entities = userSdk.adminFind(dto.getKeyword(), dto.getRoleId(), pageable);
        // Each user is rebuilt: its top-level fields come through select, then its userRoleList is
        // replaced by copies whose role carries only id and name.
        PageRet<User> vos = PageRet.map(entities, it -> {
            User user = it.select("id,username,tel,nickname,img,isDisable,createTime");
            // Both getUserRoleList and getRole are dereferenced, so every user needs a non-null
            // role list and every entry a non-null role.
            user.setUserRoleList(it.getUserRoleList().stream().map(ur -> {
                UserRole userRole = ur.select("");
                userRole.setRole(ur.getRole().select("id,name"));
                return userRole;
            }).collect(Collectors.toList()));
            return user;
        });
        return vos;
    }

    @GetMapping("/{id}")
    @ApiRet("id,username,tel,permissions,isDisable,nickname,realname,img,sex,createTime,updateTime,userRoleList[role[id,name,code,permissions]]")
    @ApiOperation(value = "取用户详情", notes = "获取指定id用户详情")
    public Ret<User> info(@PathVariable Long id) {
        User entity = userSdk.read(id);
        User vo = entity.select("id,username,tel,permissions,isDisable,nickname,realname,img,sex,createTime,updateTime");
        // Unlike the list view, the detail view also exposes each role's code and permissions.
        vo.setUserRoleList(entity.getUserRoleList().stream().map(it -> {
            UserRole userRoleVo = it.select("");
            userRoleVo.setRole(it.getRole().select("id,name,code,permissions"));
            return userRoleVo;
        }).collect(Collectors.toList()));
        return Ret.ok(vo);
    }


    @GetMapping("/{id}/login")
    @ApiOperation(value = "获得授权", notes = "得到指定用户的授权,然后以他的身份登录系统,成功后登录状态将直接切换到目标用户。")
    public Ret<AuthUser> login(@PathVariable Long id, HttpServletResponse response) {
        User user = userSdk.read(id);
        // Hands the loaded User to AuthSdk.login and returns the AuthUser it produces.
        AuthUser authUser = authSdk.login(user);
        return Ret.ok(authUser);
    }

    @PatchMapping("/{id}/disable")
    @ApiOperation(value = "禁用用户", notes = "禁用指定id用户")
    public Ret<?> disable(@PathVariable Long id) {
        // disable takes the entity rather than the id, so the user is loaded first; enable below
        // follows the same pattern.
        User entity = userSdk.read(id);
        userSdk.disable(entity);
        return Ret.ok();
    }

    @PatchMapping("/{id}/enable")
    @ApiOperation(value = "启用用户", notes = "启用指定id用户")
    public Ret<?> enable(@PathVariable Long id) {
        User entity = userSdk.read(id);
        userSdk.enable(entity);
        return Ret.ok();
    }

    @PostMapping
    @ApiOperation(value = "新增用户", notes = "新增用户，返回用户id")
    public Ret<Long> create(@Valid UserAdminDto.Save dto) {
        User entity = new User();
        // Only username, nickname, tel, password and sex are copied from the DTO into the new
        // User.
        BeanPropertyUtils.copyProperties(dto, entity, "username,nickname,tel,password,sex", false);
        userSdk.create(entity);
        // The id is read after create, so create must set it on the same entity instance.
        return Ret.ok(entity.getId());
    }

    @PutMapping("/{id}/username")
    @ApiOperation(value = "更新账号、手机、密码", notes = "更新指定id用户账号、手机、密码")
    public Ret<?> username(@PathVariable Long id, @Valid UserAdminDto.Username dto) {
        // The current admin's own password must match first; on a mismatch assertTrue fails with
        // the sys.user.passwordError key before anything is updated.
        Bizs.assertTrue(userSdk.checkPassword(authSdk.current(), dto.getAdminPassword()), "sys.user.passwordError");
        // The target user is loaded only after the admin check has passed.
        userSdk.updateUsernameAndTelAndPassword(userSdk.read(id), dto.getUsername(), dto.getTel(), dto.getUserPassword());
        return Ret.ok();
    }

    @PutMapping("/{id}")
    @ApiOperation(value = "更新用户", notes = "更新指定id用户")
    public Ret<?> update(@PathVariable Long id, @Valid UserAdminDto.Save dto) {
        User entity = userSdk.read(id);
        // Only nickname and sex change here; account name, phone and password change through
        // /{id}/username, which checks the admin's password. Permissions and isDisable keep their values.
        userSdk.updateInclude(dto, entity, "nickname,sex", false);
        return Ret.ok();
    }

    @PutMapping("/{id}/permissions")
    @ApiOperation(value = "更新权限", notes = "更新指定用户的特殊权限")
    public Ret<?> updatePermissions(@PathVariable Long id, @Valid UserAdminDto.Permissions dto) {
        User entity = userSdk.read(id);
        // Only the user's own permissions are changed here; role links change through the role
        // endpoints below.
        userSdk.updatePermissions(entity, dto.getPermissions());
        return Ret.ok();
    }

    @DeleteMapping("/{userId}/role/{roleId}")
    @ApiOperation(value = "删除角色", notes = "删除指定的用户的指定角色，成功返回true，失败(不存在)返回false")
    public Ret<Boolean> deleteRole(@PathVariable Long userId, @PathVariable Long roleId) {
        // Works on the two ids alone without loading either entity; per the notes, the Boolean is
        // false when no such link existed.
        return Ret.ok(userSdk.deleteUserRoleByUserIdAndRoleId(userId, roleId));
    }

    @PutMapping("/{userId}/role/{roleId}")
    @ApiOperation(value = "添加角色", notes = "为指定的用户添加角色，成功返回true，失败(已存在)返回false")
    public Ret<Boolean> addRole(@PathVariable Long userId, @PathVariable Long roleId) {
        // Unlike deleteRole, both user and role are loaded by id before addRole is called.
        User user = userSdk.read(userId);
        Role role = roleSdk.read(roleId);
        // Per the notes, addRole returns false when the user already holds the role.
        return Ret.ok(userSdk.addRole(user, role));
    }

}
