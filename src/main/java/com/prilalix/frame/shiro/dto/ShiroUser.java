/*
 * Holds a logged-in user's identity as returned by login: the id, the enabled flag,
 * comma-separated permission and role codes, two timestamps and the remember-me flag. Lombok @Data
 * generates its getters and setters.
 */
package com.prilalix.frame.shiro.dto;

import com.prilalix.frame.core.utils.StringUtils;

import io.swagger.annotations.ApiModelProperty;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;

@Data
public class ShiroUser {
    @ApiModelProperty(value = "身份证明", example = "此参数用于下次请求是的身份证明")
    private String token;
    @ApiModelProperty(value = "用户id", example = "test123")
    private String id;
    @ApiModelProperty(value = "状态", example = "true")
    private boolean enabled;
    @ApiModelProperty(value = "权限", example = "a,b,c")
    private String permissions;
    @ApiModelProperty(value = "角色列表", example = "a,b,c")
    private String roles;
    @ApiModelProperty(value = "token获得时间", example = "1559282950000")
    private long tokenTime;
    @ApiModelProperty(value = "权限获得时间", example = "1559282950000")
    private long permissionTime;
    @ApiModelProperty(value = "是否记住我", example = "0/1")
    private boolean rememberMe;

    /**
     * Puts every field except token into a String map. Booleans and longs become their text, so a
     * tokenTime of 1559282950000 maps to "1559282950000", and null permissions or roles are stored
     * as null values.
     */
    public Map<String, String> signParams() {
        Map<String, String> params = new HashMap<>();
        params.put("id", getId());
        params.put("enabled", String.valueOf(isEnabled()));
        params.put("permissions", getPermissions());
        params.put("roles", getRoles());
        params.put("tokenTime", String.valueOf(tokenTime));
        params.put("permissionTime", String.valueOf(getPermissionTime()));
        params.put("rememberMe", String.valueOf(isRememberMe()));
        return params;
    }

    public Set<String> permissionSet() {
        // Splits on commas, drops segments that StringUtils.blankAsNull returns as null, and
        // collapses duplicates, so "a,b,a" gives {a, b}; getPermissions() must not be null.
        return Arrays.stream(getPermissions().split(",")).map(StringUtils::blankAsNull).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    public Set<String> roleSet() {
        // Same parsing as permissionSet, applied to the roles string.
        return Arrays.stream(getRoles().split(",")).map(StringUtils::blankAsNull).filter(Objects::nonNull).collect(Collectors.toSet());
    }
}
