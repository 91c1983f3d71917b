package com.prilalix.frame.wx.mp.api;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;

import lombok.Data;

public interface MpCallbackDto {

    @Data
    @ApiModel("MpCallbackDto.CheckSignDto")
    class CheckSignDto {
        @NotBlank
        @ApiModelProperty("微信加密签名")
        private String signature;
        @NotBlank
        @ApiModelProperty("时间戳")
        private String timestamp;
        @NotBlank
        @ApiModelProperty("随机数")
        private String nonce;
        @NotBlank
        @ApiModelProperty("随机字符串")
        private String echostr;
    }

    @Data
    @ApiModel("MpCallbackDto.MessageDto")
    class MessageDto {
        @NotBlank
        @ApiModelProperty("微信加密签名")
        private String signature;
        @NotBlank
        @ApiModelProperty("时间戳")
        private String timestamp;
        @NotBlank
        @ApiModelProperty("随机数")
        private String nonce;
        @ApiModelProperty("用户openid")
        private String openid;
        @ApiModelProperty("加密类型，aes为加密消息")
        private String encrypt_type;
        @ApiModelProperty("消息签名，加密消息时使用")
        private String msg_signature;
    }
}
