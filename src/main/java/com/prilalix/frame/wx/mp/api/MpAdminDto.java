/*
 * Wraps the raw JSON text for creating an official account menu; it must be non-blank and is not
 * parsed here.
 */
package com.prilalix.frame.wx.mp.api;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;

import lombok.Data;

public interface MpAdminDto {

    @Data
    @ApiModel("MpAdminDto.CreateMenuDto")
    class CreateMenuDto {
        @NotBlank
        @ApiModelProperty(value = "菜单json", required = true)
        private String json;
    }
}
