/*
 * Admin REST endpoints under /admin/role to list, read, create and update roles. Each handler
 * delegates to RoleSdk. Read handlers trim entities to the fields named in @ApiRet before
 * returning them.
 */
package com.prilalix.frame.shiro.api.admin;

import com.prilalix.frame.core.Ret;
import com.prilalix.frame.jpa.dto.ListRet;
import com.prilalix.frame.shiro.entity.Role;
import com.prilalix.frame.shiro.service.RoleSdk;
import com.prilalix.frame.swagger.ApiRet;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/admin/role")
@Api(tags = "角色")
public class RoleAdminApi {

    @Autowired
    private RoleSdk roleSdk;

    /**
     * 获取角色列表
     */
    @GetMapping
    @ApiOperation(value = "取角色列表", notes = "获取角色列表")
    @ApiRet("id,name,code,permissions")
    public ListRet<Role> list(@Valid RoleAdminDto.List dto) {
        // Only a name fragment from the dto narrows the query, and there is no paging, so every
        // matching role is returned at once.
        List<Role> entities = roleSdk.findByNameContains(dto.getName());
        // select returns the role limited to the listed properties, matching @ApiRet; the cast is
        // needed because select's declared return type is broader than Role.
        return ListRet.map(entities, it -> (Role) it.select("id,name,code,permissions"));
    }

    /**
     * 获取指定id角色详情
     */
    @GetMapping("/{id}")
    @ApiOperation(value = "取角色详情", notes = "获取指定id角色详情")
    @ApiRet("id,name,code,permissions,createTime,updateTime")
    public Ret<Role> read(@PathVariable Long id) {
        Role entity = roleSdk.read(id);//对查询验证
        // The detail view adds createTime and updateTime to the list view's fields.
        return Ret.ok(entity.select("id,name,code,permissions,createTime,updateTime"));
    }

    /**
     * 新增角色
     */
    @PostMapping
    @ApiOperation(value = "新增角色", notes = "新增角色，返回角色id")
    public Ret<Long> save(@Valid RoleAdminDto.Save dto) {
        // Code, name and permissions go to RoleSdk as given; only the new role's id is sent back.
        Role entity = roleSdk.save(dto.getCode(), dto.getName(), dto.getPermissions());
        return Ret.ok(entity.getId());
    }


    /**
     * 更新角色
     */
    @PutMapping("/{id}")
    @ApiOperation(value = "更新角色", notes = "更新指定id角色")
    public Ret<?> update(@PathVariable Long id, @Valid RoleAdminDto.Save dto) {
        // Reuses the Save dto, so an update is validated the same way as a creation; success
        // carries no data.
        roleSdk.update(id, dto.getCode(), dto.getName(), dto.getPermissions());
        return Ret.ok();
    }
}
