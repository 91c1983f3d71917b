/*
 * Groups the request models for the login and authorization-URL endpoints, which are validated
 * when bound.
 */
package com.prilalix.frame.wx.mp.api;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;

public interface MpBaseDto {

    @Data
    @ApiModel("MpBaseDto.LoginDto")
    class LoginDto {
        @NotBlank
        @ApiModelProperty("微信授权code")
        private String code;

        @ApiModelProperty(value = "推荐人码", example = "123456")
        private Long parentId;
    }

    @Data
    @ApiModel("MpBaseDto.CodeUrlDto")
    class CodeUrlDto {
        @NotBlank
        @ApiModelProperty("重定向链接，即接收code的页面链接")
        private String redirectUri;

        @NotNull
        @ApiModelProperty(value = "是否需要用户信息,如果需要用户详细信息，而用户未关注则需要用户授权同意。", example = "true")
        private Boolean needUserInfo;

    }

}
