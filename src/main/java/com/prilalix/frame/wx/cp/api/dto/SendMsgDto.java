/*
 * Request body naming the receivers of a message by user ids, department ids or tag names, plus a
 * confidentiality flag. Lombok generates the accessors. The choose-one-of-three rule appears only
 * in the API documentation.
 */
package com.prilalix.frame.wx.cp.api.dto;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

@Data
public class SendMsgDto {

    @ApiModelProperty(value = "接收消息的用户列表,userIdList、partyList、tagList 三选一", example = "['1','2']")
    private List<String> userIdList;
    @ApiModelProperty(value = "接收消息的部门列表,userIdList、partyList、tagList 三选一", example = "['1','2']")
    private List<String> partyList;
    @ApiModelProperty(value = "接收消息的tag列表,userIdList、partyList、tagList 三选一", example = "['亲信','心腹']")
    private List<String> tagList;

    /**
     * A primitive field, so it is never null and stays false unless a caller sets it.
     */
    @ApiModelProperty(value = "是否保密,默认false", example = "false")
    private boolean safe = false;
}
