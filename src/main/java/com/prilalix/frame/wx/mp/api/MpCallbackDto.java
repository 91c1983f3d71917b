/*
 * Binds WeChat callback parameters: the signature trio common to both variants, plus either the
 * echo string for URL verification or the openid and encryption details of a message push.
 */
package com.prilalix.frame.wx.mp.api;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;

public interface MpCallbackDto {

    /**
     * 微信回调时随URL传来的签名参数
     */
    @Data
    class SignDto {
        @NotBlank
        @ApiModelProperty("微信加密签名")
        private String signature;
        @NotBlank
        @ApiModelProperty("时间戳")
        private String timestamp;
        @NotBlank
        @ApiModelProperty("随机数")
        private String nonce;
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    @ApiModel("MpCallbackDto.CheckSignDto")
    class CheckSignDto extends SignDto {
        /**
         * Required only on the verification variant, which is the only one carrying this field.
         */
        @NotBlank
        @ApiModelProperty("随机字符串")
        private String echostr;
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    @ApiModel("MpCallbackDto.MessageDto")
    class MessageDto extends SignDto {
        @ApiModelProperty("用户openid")
        private String openid;
        /**
         * The snake_case field names match the query parameter names, so they bind directly
         * without mapping.
         */
        @ApiModelProperty("加密类型，aes为加密消息")
        private String encrypt_type;
        @ApiModelProperty("消息签名，加密消息时使用")
        private String msg_signature;
    }
}
