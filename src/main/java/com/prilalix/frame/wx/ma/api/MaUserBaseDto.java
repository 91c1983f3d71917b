/*
 * Carries the two mini-program login steps: first the login code for a session exchange, then the
 * user-info raw data, signature, encrypted payload and iv for signing in.
 */
package com.prilalix.frame.wx.ma.api;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;

import lombok.Data;

public interface MaUserBaseDto {

    @Data
    @ApiModel("MaUserBaseDto.CodeToSession")
    class CodeToSession {
        @NotBlank
        @ApiModelProperty("wx.login() 得到的code")
        private String code;
    }

    @Data
    @ApiModel("MaUserBaseDto.LoginDto")
    class LoginDto {
        @NotBlank
        @ApiModelProperty("wx.getUserInfo() 得到的rawData")
        private String rawData;
        @NotBlank
        @ApiModelProperty("wx.getUserInfo() 得到的signature")
        private String signature;
        @NotBlank
        @ApiModelProperty("wx.getUserInfo() 得到的encryptedData")
        private String encryptedData;
        @NotBlank
        @ApiModelProperty("wx.getUserInfo() 得到的iv")
        private String iv;
        /**
         * Optional referrer id as a Long, left null when no referrer is given.
         */
        @ApiModelProperty(value = "推荐人码", example = "123456")
        private Long parentId;
    }
}
