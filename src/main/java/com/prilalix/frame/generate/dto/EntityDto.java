/*
 * Carries one entity's metadata for the code generator and its list endpoints. Lombok @Data
 * supplies the accessors, while equality and hash code use only name. Two entries with the same
 * class name from different packages therefore compare equal.
 */
package com.prilalix.frame.generate.dto;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 实体信息
 */
@Data
@EqualsAndHashCode(of = "name")
public class EntityDto {
    @ApiModelProperty(value = "java类")
    private Class clazz;

    @ApiModelProperty(value = "全名")
    private String fullName;

    @ApiModelProperty(value = "类名(第一个字母大写)，如：sys_user => SysUser")
    private String name;

    @ApiModelProperty(value = "小写类名(第一个字母小写)，如：sys_user => sysUser")
    private String lowerCaseName;

    @ApiModelProperty(value = "id类型")
    private String idClass;

    @ApiModelProperty(value = "备注")
    private String comments;

    /**
     * Holds EntityPropertyDto items, which also compare by name only.
     */
    @ApiModelProperty(value = "属性")
    private List<EntityPropertyDto> properties;

    @ApiModelProperty(value = "返回属性")
    private String retPropertyNames;

    @ApiModelProperty(value = "更新属性名")
    private List<EntityPropertyDto> updateProperties;

    @ApiModelProperty(value = "导入包")
    private List<String> importClasses;
}
