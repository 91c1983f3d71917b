/*
 * Collects the sign-in and password-change request bodies. A user signs in with either a phone
 * number or a login name, plus a password, and each login form carries an optional remember-me
 * flag.
 */
package com.prilalix.frame.auth.api.base;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;

import lombok.Data;

public interface AuthBaseDto {

    @ApiModel("AuthBaseDto.TelLogin")
    @Data
    class TelLogin {
        @NotBlank
        @ApiModelProperty("手机号码")
        private String tel;
        @NotBlank
        @ApiModelProperty("密码")
        private String password;
        /**
         * A primitive boolean, so the flag stays false when the field is absent from the request.
         */
        @ApiModelProperty(value = "记住我", example = "false")
        private boolean rememberMe;
    }

    @ApiModel("AuthBaseDto.UsernameLogin")
    @Data
    class UsernameLogin {
        @NotBlank
        @ApiModelProperty("登录账号")
        private String username;
        @NotBlank
        @ApiModelProperty("密码")
        private String password;
        @ApiModelProperty(value = "记住我", example = "false")
        private boolean rememberMe;
    }

    @ApiModel("AuthBaseDto.ChangePassword")
    @Data
    class ChangePassword {
        @NotBlank
        @ApiModelProperty("原密码")
        private String oldPassword;
        @NotBlank
        @ApiModelProperty("新密码")
        private String newPassword;
    }
}
