/*
 * Describes one entity property for code generation: its Java type and optional generic argument,
 * its name and type string, and flags for generic, basic, association and the not-null, not-empty
 * and not-blank constraints. Lombok @Data generates accessors, and equality uses only name.
 */
package com.prilalix.frame.generate.dto;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 实体属性pojo
 */
@Data
@EqualsAndHashCode(of = "name")
public class EntityPropertyDto {
    @ApiModelProperty(value = "java类")
    private Class<?> clazz;

    @ApiModelProperty(value = "泛型参数")
    private Class<?> genericClass;

    @ApiModelProperty(value = "属性名")
    private String name;

    @ApiModelProperty(value = "数据类型")
    private String type;

    @ApiModelProperty(value = "备注")
    private String comments;

    /**
     * Lombok names the getters of these boolean flags isGeneric, isBasic and so on.
     */
    @ApiModelProperty(value = "是否泛型类型")
    private boolean generic;

    @ApiModelProperty(value = "是否基本类型")
    private boolean basic;

    @ApiModelProperty(value = "是否关联类型")
    private boolean association;

    @ApiModelProperty(value = "是否非null")
    private boolean notNull;

    @ApiModelProperty(value = "是否非empty")
    private boolean notEmpty;

    @ApiModelProperty(value = "是否非blank")
    private boolean notBlank;
}
