/*
 * Supplies the API permission groups, each with its named permission operations.
 */
package com.prilalix.frame.shiro.service;

import com.prilalix.frame.shiro.dto.PermissionGroupVo;

import java.util.List;

public interface PermissionSdk {

  /**
   * 获取api权限组
   *
   * @return 返回
   */
  List<PermissionGroupVo> getApiPermissions();
}
