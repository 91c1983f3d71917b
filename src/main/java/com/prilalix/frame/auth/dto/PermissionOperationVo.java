/*
 * Describes one permission by its group, display name and code, with a helper that joins the group
 * and the name.
 */
package com.prilalix.frame.auth.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 权限操作
 */
@Data
@AllArgsConstructor
@ApiModel(description = "权限操作")
public class PermissionOperationVo {
    @ApiModelProperty("分组名称")
    private String groupName;
    @ApiModelProperty("权限名称")
    private String name;
    @ApiModelProperty("权限代码")
    private String permission;

    /**
     * 全名，如：系统权限.管理
     */
    public String fullName() {
        // Plain concatenation, so a null group name gives "null." followed by the name.
        return groupName + "." + name;
    }
}
