/*
 * Exposes one admin endpoint, POST /admin/auth/permissions, that returns the permission groups
 * supplied by PermissionSdk, wrapped in the Ret envelope.
 */
package com.prilalix.frame.auth.api.admin;

import com.prilalix.frame.auth.dto.PermissionGroupVo;
import com.prilalix.frame.auth.service.PermissionSdk;
import com.prilalix.frame.core.dto.Ret;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>Description: AuthAdminApi </p >
 */
@RestController
@Api(tags = "auth-认证")
@RequestMapping("/admin/auth")
public class AuthAdminApi {

    @Autowired
    private PermissionSdk permissionSdk;

    /**
     * Mapped to POST although the handler reads nothing from the request.
     */
    @PostMapping("/permissions")
    @ApiOperation(value = "获取所有权限", notes = "获取系统中所有权限列表。")
    public Ret<List<PermissionGroupVo>> permissions() {
        // Passes the PermissionSdk result through unchanged; no filtering or paging happens here.
        return Ret.ok(permissionSdk.getApiPermissions());
    }
}
