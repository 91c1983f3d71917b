/*
 * Holds the request bodies an administrator sends about users: saving a profile, changing another
 * user's login credentials after confirming the admin's own password, and setting a user's special
 * permissions.
 */
package com.prilalix.frame.auth.api.admin;

import com.prilalix.frame.auth.enums.Sex;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;

public interface UserAdminDto {

    @ApiModel("UserAdminDto.Save")
    @Data
    class Save {
        /**
         * None of username, nickname, tel or password carries a constraint here, so any of them
         * may arrive null.
         */
        @ApiModelProperty("登录账号")
        private String username;
        @ApiModelProperty("昵称")
        private String nickname;
        @ApiModelProperty("手机号码")
        private String tel;
        @ApiModelProperty("密码")
        private String password;
        /**
         * 用户的性别不可为空，未传时为未知
         */
        @NotNull
        @ApiModelProperty("性别")
        private Sex sex = Sex.UNKNOWN;
    }

    @ApiModel("UserAdminDto.Username")
    @Data
    class Username {
        /**
         * Must be non-blank; it is the acting admin's password, not the target user's.
         */
        @NotBlank
        @ApiModelProperty("当前管理员的密码")
        private String adminPassword;
        @ApiModelProperty("新登录账号,空则清除")
        private String username;
        @ApiModelProperty("新手机号码,空则清除")
        private String tel;
        @ApiModelProperty("新密码,空则不修改")
        private String userPassword;
    }

    @ApiModel("UserAdminDto.Permissions")
    @Data
    class Permissions {
        /**
         * Has no default, unlike the role payload, so leaving it out fails validation.
         */
        @NotNull
        @ApiModelProperty("特殊权限列表,以英文逗号隔开")
        private String permissions;
    }
}
