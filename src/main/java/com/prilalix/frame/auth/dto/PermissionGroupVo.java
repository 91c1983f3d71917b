/*
 * Bundles permission operations under one group name for display; each operation also keeps its
 * own group name and code.
 */
package com.prilalix.frame.auth.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

/**
 * 权限分组
 */
@Data
@ApiModel(description = "权限分组")
public class PermissionGroupVo {
    @ApiModelProperty("分组名称")
    private String name;
    @ApiModelProperty("分组内的权限")
    private List<PermissionOperationVo> operations;
}
