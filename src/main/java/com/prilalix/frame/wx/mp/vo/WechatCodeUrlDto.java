/*
 * Request body for building a WeChat authorization link, carrying the page that receives the code
 * and whether user details are wanted.
 */
package com.prilalix.frame.wx.mp.vo;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class WechatCodeUrlDto {
    /**
     * Validation fails on null, empty or whitespace-only values.
     */
    @NotBlank
    @ApiModelProperty(value = "重定向链接，即接收code的页面链接", required = true, example = "http://baidu.com/wxCode")
    private String redirectUri;
    @NotNull
    @ApiModelProperty(value = "是否需要用户信息,如果需要用户详细信息，而用户未关注则需要用户授权同意。", example = "true")
    private Boolean needUserInfo;
}
