/*
 * Admin endpoints under /admin/role for listing, reading, creating and updating roles, each
 * delegating to RoleSdk. Read handlers pass entities through select with the same field list as
 * their @ApiRet, so documented and returned fields must be kept in step; writes take a validated
 * RoleAdminDto.Save.
 */
package com.prilalix.frame.auth.api.admin;

import com.prilalix.frame.auth.entity.Role;
import com.prilalix.frame.auth.service.RoleSdk;
import com.prilalix.frame.core.dto.Ret;
import com.prilalix.frame.doc.annotation.ApiRet;
import com.prilalix.frame.jpa.dto.ListRet;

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

/**
 * <p>Description: RoleAdminApi </p >
 */
@RestController
@RequestMapping("/admin/role")
@Api(tags = "角色")
public class RoleAdminApi {

    @Autowired
    private RoleSdk roleSdk;

    @GetMapping
    @ApiOperation(value = "取角色列表", notes = "获取角色列表")
    @ApiRet("id,name,code,permissions")
    public ListRet<Role> list(@Valid RoleAdminDto.List dto) {
        // Filters by the name from the query DTO; no Pageable is passed, so every matching role
        // comes back in one list.
        List<Role> entities = roleSdk.findByNameContains(dto.getName());
        // Keep this field list equal to the @ApiRet string above.
        return ListRet.map(entities, it -> (Role) it.select("id,name,code,permissions"));
    }


    @GetMapping("/{id}")
    @ApiOperation(value = "取角色详情", notes = "获取指定id角色详情")
    @ApiRet("id,name,code,permissions,createTime,updateTime")
    public Ret<Role> read(@PathVariable Long id) {
        Role entity = roleSdk.read(id);
        // The detail view adds createTime and updateTime to the list view's fields.
        return Ret.ok(entity.select("id,name,code,permissions,createTime,updateTime"));
    }

    @PostMapping
    @ApiOperation(value = "新增角色", notes = "新增角色，返回角色id")
    public Ret<Long> save(@Valid RoleAdminDto.Save dto) {
        // The new id is read from the entity returned by save, so save must return it with the id
        // assigned.
        Role entity = roleSdk.save(dto.getCode(), dto.getName(), dto.getPermissions());
        return Ret.ok(entity.getId());
    }

    @PutMapping("/{id}")
    @ApiOperation(value = "更新角色", notes = "更新指定id角色")
    public Ret<?> update(@PathVariable Long id, @Valid RoleAdminDto.Save dto) {
        // Reuses the Save DTO and its validation, so an update supplies code, name and permissions
        // just as a create does.
        roleSdk.update(id, dto.getCode(), dto.getName(), dto.getPermissions());
        return Ret.ok();
    }

}
