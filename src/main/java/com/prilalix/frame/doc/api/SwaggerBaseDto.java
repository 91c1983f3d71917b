/*
 * Defines a sample request body for the API docs, combining a required non-blank name with a
 * required Sex value.
 */
package com.prilalix.frame.doc.api;

import com.prilalix.frame.auth.enums.Sex;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;

public interface SwaggerBaseDto {

    @ApiModel("SwaggerBaseDto.Test")
    @Data
    class Test {
        @NotBlank
        @ApiModelProperty("名称")
        private String name;
        @NotNull
        @ApiModelProperty("性别")
        private Sex sex;
    }
}
