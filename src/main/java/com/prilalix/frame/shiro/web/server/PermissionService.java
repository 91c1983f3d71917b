/*
 * Declares the single query that returns every permission group together with its permission
 * points.
 */
package com.prilalix.frame.shiro.web.server;

import com.prilalix.frame.shiro.PermissionGroupVo;

import java.util.List;

public interface PermissionService {

    /**
     * 获取权限组信息(包括所有权限点)
     *
     * @return 权限组
     */
    List<PermissionGroupVo> getApiPermissions();
}
