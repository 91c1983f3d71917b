/*
 * Presents one enum constant to the front end as its display text, its stored value and its
 * constant name, with constructors for mapping code and for JSON binding.
 */
package com.prilalix.frame.jpa.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 枚举的前台展示对象
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@ApiModel(description = "枚举")
public class IEnumVo {
    @ApiModelProperty("说明")
    private String text;
    @ApiModelProperty("值")
    private String value;
    @ApiModelProperty("名称")
    private String name;
}
