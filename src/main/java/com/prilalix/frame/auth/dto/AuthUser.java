/*
 * Describes a signed-in user: the token, the user id, an enabled flag, and the names of the roles
 * and permissions granted.
 */
package com.prilalix.frame.auth.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Set;

import lombok.Data;

/**
 * 登录用户：作为 Shiro 的身份保存在会话中，故须可序列化
 */
@Data
@ApiModel(description = "登录用户")
public class AuthUser implements Serializable {
    /**
     * Handed to the client, which sends it back on later requests as its proof of identity.
     */
    @ApiModelProperty(value = "身份证明", example = "此参数用于下次请求时的身份证明(x-token)")
    private String token;
    @ApiModelProperty(value = "用户id")
    private String id;
    @ApiModelProperty(value = "状态", example = "true")
    private boolean enabled;
    @ApiModelProperty(value = "角色列表")
    private Set<String> roles;
    @ApiModelProperty(value = "权限列表")
    private Set<String> permissions;
}
