/*
 * Groups the request bodies for role administration: a filter for listing roles, and the validated
 * payload for saving one.
 */
package com.prilalix.frame.auth.api.admin;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;

public interface RoleAdminDto {

    @ApiModel("RoleAdminDto.List")
    @Data
    class List {
        /**
         * 未传时为空串，即列出全部角色
         */
        @ApiModelProperty("角色名称(模糊查询)")
        private String name = "";
    }

    @ApiModel("RoleAdminDto.Save")
    @Data
    class Save {
        @NotBlank
        @ApiModelProperty("角色英文名")
        private String code;
        @NotBlank
        @ApiModelProperty("角色名称")
        private String name;
        @NotNull
        @ApiModelProperty("权限列表，每个权限以英文逗号隔开")
        private String permissions = "";
    }
}
