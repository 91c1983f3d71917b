/*
 * Contract for returning the permission groups the application declares.
 */
package com.prilalix.frame.shiro.web.server;

import com.prilalix.frame.shiro.PermissionGroupVo;

import java.util.List;

public interface PermissionSdk {

    List<PermissionGroupVo> getApiPermissions();

}
