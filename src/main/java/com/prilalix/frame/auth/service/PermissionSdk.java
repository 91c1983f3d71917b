package com.prilalix.frame.auth.service;

import com.prilalix.frame.auth.dto.PermissionGroupVo;

import java.util.List;

/**
 * 权限服务
 */
public interface PermissionSdk {
	/**
	 * 获取接口权限定义
	 * 
	 * @return 接口权限定义
	 */
	List<PermissionGroupVo> getApiPermissions();
}
