/*
 * Exposes a POST endpoint under /admin/auth that returns the permission groups supplied by
 * PermissionSdk, wrapped in a success Ret; the controller keeps no state of its own.
 */
package com.prilalix.frame.shiro.web.api;

import com.prilalix.frame.core.Ret;
import com.prilalix.frame.shiro.PermissionGroupVo;
import com.prilalix.frame.shiro.web.server.PermissionSdk;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 认证
 */
@RestController
@Api(tags = "auth-认证")
@RequestMapping("/admin/auth")
public class AuthAdminApi {

    @Autowired
    private PermissionSdk permissionSdk;

    @PostMapping("/permissions")
    @ApiOperation(value = "获取所有权限", notes = "获取系统中所有权限列表。")
    public Ret<List<PermissionGroupVo>> permissions() {
        // No filtering, paging or permission check happens in this method.
        return Ret.ok(permissionSdk.getApiPermissions());
    }
}
