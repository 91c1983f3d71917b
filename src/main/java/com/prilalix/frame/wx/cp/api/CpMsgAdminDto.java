/*
 * Defines the admin request for sending a text message, adding a required non-blank content field
 * to the send-message fields it inherits.
 */
package com.prilalix.frame.wx.cp.api;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;

public interface CpMsgAdminDto {

    @ApiModel("CpMsgAdminDto.SendTextMsgDto")
    @Data
    @EqualsAndHashCode(callSuper = true)
    class SendTextMsgDto extends CpBaseDto.SendMsgDto {
        @NotBlank
        @ApiModelProperty("文本消息内容")
        private String content;
    }
}
