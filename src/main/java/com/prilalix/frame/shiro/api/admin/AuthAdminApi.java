/*
 * Exposes one admin endpoint, POST /admin/auth/permissions, which returns the permission groups
 * supplied by PermissionSdk wrapped in a Ret success result.
 */
package com.prilalix.frame.shiro.api.admin;

import com.prilalix.frame.core.Ret;
import com.prilalix.frame.shiro.dto.PermissionGroupVo;
import com.prilalix.frame.shiro.service.PermissionSdk;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "auth-认证")
@RequestMapping("/admin/auth")
public class AuthAdminApi {

    @Autowired
    private PermissionSdk permissionSdk;

    @PostMapping("/permissions")
    @ApiOperation(value = "获取所有权限", notes = "获取系统中所有权限列表。")
    public Ret<List<PermissionGroupVo>> permissions() {
        // Takes no parameters; whatever getApiPermissions returns is passed back unchanged, with
        // no filtering in this class.
        return Ret.ok(permissionSdk.getApiPermissions());
    }

}
