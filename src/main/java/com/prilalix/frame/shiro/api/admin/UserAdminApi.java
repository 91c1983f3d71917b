/*
 * Admin REST endpoints under /admin/user for paging users, reading one, switching the session to
 * another user, enabling or disabling, creating, and editing profile, credentials, special
 * permissions and role links. Most handlers first load the user with UserSdk.read, then hand the
 * entity to a UserSdk method. RoleSdk supplies roles for linking, and ShiroSdk supplies the
 * logged-in admin and the cookie login. Responses are cut down with select so only the fields
 * named in @ApiRet leave the server, including nested role fields reached through userRoleList.
 */
package com.prilalix.frame.shiro.api.admin;

import com.prilalix.frame.core.Ret;
import com.prilalix.frame.core.utils.BeanPropertyUtils;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.jpa.dto.PageRet;
import com.prilalix.frame.jpa.dto.SearchablePageDto;
import com.prilalix.frame.shiro.dto.ShiroUser;
import com.prilalix.frame.shiro.entity.Role;
import com.prilalix.frame.shiro.entity.User;
import com.prilalix.frame.shiro.entity.UserRole;
import com.prilalix.frame.shiro.service.RoleSdk;
import com.prilalix.frame.shiro.service.ShiroSdk;
import com.prilalix.frame.shiro.service.UserSdk;
import com.prilalix.frame.swagger.ApiRet;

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

@RestController
@RequestMapping("/admin/user")
@Api(tags = "用户")
public class UserAdminApi {

    @Autowired
    private UserSdk userSdk;
    @Autowired
    private RoleSdk roleSdk;
    @Autowired
    private ShiroSdk shiroSdk;

    @GetMapping
    @ApiRet("id,username,tel,nickname,img,enabled,createTime,userRoleList[role[id,name]]")
    @ApiOperation(value = "取用户列表", notes = "获取用户列表")
    public PageRet<User> list(@Valid SearchablePageDto dto) {
        // Paging and sorting come from the dto; keyword and roleId are handed to adminFind to
        // narrow the search.
        Pageable pageable = dto.toPageable();
        Page<User> entities = userSdk.adminFind(dto.getKeyword(), dto.getRoleId(), pageable);
        PageRet<User> vos = PageRet.map(entities, it -> {
            User user = (User) it.select("id,username,tel,nickname,img,enabled,createTime");
            // userRoleList is not in the field list above, so it is rebuilt from the original
            // entity's links and set on the trimmed user.
            user.setUserRoleList(it.getUserRoleList().stream().map((ur) -> {
                // select("") keeps none of the link's own properties; only the nested role, cut to
                // id and name, is attached, giving the userRoleList[role[id,name]] shape declared
                // in @ApiRet.
                UserRole userRole = (UserRole) ur.select("");
                userRole.setRole((Role) ur.getRole().select("id,name"));
                return userRole;
            }).collect(Collectors.toList()));
            return user;
        });
        return vos;
    }

    /**
     * 取用户详情
     */
    @GetMapping("/{id}")
    @ApiRet("id,username,tel,permissions,enabled,nickname,realname,img,sex,createTime,updateTime,userRoleList[role[id,name,code,permissions]]")
    @ApiOperation(value = "取用户详情", notes = "获取指定id用户详情")
    public Ret<User> info(@PathVariable Long id) {
        // Unlike the list view, the detail view also returns permissions, realname, sex and
        // updateTime, and each role's code and permissions.
        User entity = userSdk.read(id);//对查询验证
        User vo = (User) entity.select("id,username,tel,permissions,enabled,nickname,realname,img,sex,createTime,updateTime");
        vo.setUserRoleList(entity.getUserRoleList().stream().map((it) -> {
            UserRole userRoleVo = (UserRole) it.select("");
            userRoleVo.setRole((Role) it.getRole().select("id,name,code,permissions"));
            return userRoleVo;
        }).collect(Collectors.toList()));
        return Ret.ok(vo);
    }


    /**
     * 获得授权
     */
    @GetMapping("/{id}/login")
    @ApiOperation(value = "获得授权", notes = "得到指定用户的授权," +
            "然后以他的身份登录系统," +
            "成功后登录状态将直接切换到目标用户。"
    )
    public Ret<ShiroUser> login(@PathVariable Long id, HttpServletResponse response) {
        User user = userSdk.read(id);
        // Writes the target user's login into the response cookie, so the caller's session becomes
        // that user; the false flag is passed to loginToCookie as is.
        ShiroUser shiroUser = shiroSdk.loginToCookie(response, user, false);
        return Ret.ok(shiroUser);
    }

    /**
     * 禁用用户
     */
    @PatchMapping("/{id}/disable")
    @ApiOperation(value = "禁用用户", notes = "禁用指定id用户")
    public Ret<?> disable(@PathVariable Long id) {
        // The entity, not the id, is what disable receives, so it is loaded here first.
        User entity = userSdk.read(id);
        userSdk.disable(entity);
        return Ret.ok();
    }

    /**
     * 启用用户
     */
    @PatchMapping("/{id}/enable")
    @ApiOperation(value = "启用用户", notes = "启用指定id用户")
    public Ret<?> enable(@PathVariable Long id) {
        User entity = userSdk.read(id);
        userSdk.enable(entity);
        return Ret.ok();
    }

    /**
     * 新增用户
     */
    @PostMapping
    @ApiOperation(value = "新增用户", notes = "新增用户，返回用户id")
    public Ret<Long> create(@Valid UserAdminDto.Save dto) {
        User entity = new User();
        // Only these five properties are copied from the dto. The id returned below is read from
        // the entity after create, so it depends on create filling it in.
        BeanPropertyUtils.copyProperties(dto, entity, "username,nickname,tel,password,sex");
        userSdk.create(entity);
        return Ret.ok(entity.getId());
    }

    /**
     * 更新账号、手机、密码
     */
    @PutMapping("/{id}/username")
    @ApiOperation(value = "更新账号、手机、密码", notes = "更新指定id用户账号、手机、密码")
    public Ret<?> username(@PathVariable Long id, @Valid UserAdminDto.Username dto) {
        // The logged-in admin's own password must match first; if it does not, assertTrue fails
        // with the sys.user.passwordError key before the target user is even loaded.
        Bizs.assertTrue(userSdk.checkPassword(shiroSdk.getMe(), dto.getAdminPassword()), "sys.user.passwordError");
        userSdk.updateUsernameAndTelAndPassword(userSdk.read(id), dto.getUsername(), dto.getTel(), dto.getUserPassword());
        return Ret.ok();
    }

    /**
     * 更新用户
     */
    @PutMapping("/{id}")
    @ApiOperation(value = "更新用户", notes = "更新指定id用户")
    public Ret<?> update(@PathVariable Long id, @Valid UserAdminDto.Save dto) {
        User entity = userSdk.read(id);
        // Only nickname and sex change here; account name, phone and password change through the
        // endpoint that checks the admin's password. Enabled state and permissions cannot change here.
        userSdk.updateInclude(dto, entity, "nickname,sex");
        return Ret.ok();
    }

    /**
     * 更新权限
     */
    @PutMapping("/{id}/permissions")
    @ApiOperation(value = "更新权限", notes = "更新指定用户的特殊权限")
    public Ret<?> updatePermissions(@PathVariable Long id, @Valid UserAdminDto.Permissions dto) {
        User entity = userSdk.read(id);
        // Only this user's special permissions are set here; permissions granted through roles
        // change via the role endpoints.
        userSdk.updatePermissions(entity, dto.getPermissions());
        return Ret.ok();
    }

    /**
     * 删除角色
     */
    @DeleteMapping("/{userId}/role/{roleId}")
    @ApiOperation(value = "删除角色", notes = "删除指定的用户的指定角色，成功返回true，失败(不存在)返回false")
    public Ret<Boolean> deleteRole(@PathVariable Long userId, @PathVariable Long roleId) {
        // Works on the two ids without loading either entity. The boolean from UserSdk is returned
        // as is, false per the notes when no such link existed.
        return Ret.ok(userSdk.deleteUserRoleByUserIdAndRoleId(userId, roleId));
    }

    /**
     * 添加角色
     */
    @PutMapping("/{userId}/role/{roleId}")
    @ApiOperation(value = "添加角色", notes = "为指定的用户添加角色，成功返回true，失败(已存在)返回false")
    public Ret<Boolean> addRole(@PathVariable Long userId, @PathVariable Long roleId) {
        // Both user and role are loaded before linking. addRole's boolean is returned, false per
        // the notes when the link already exists, so repeating this PUT adds nothing.
        User user = userSdk.read(userId);
        Role role = roleSdk.read(roleId);
        return Ret.ok(userSdk.addRole(user, role));
    }


}
