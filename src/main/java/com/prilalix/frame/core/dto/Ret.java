/*
 * Wraps every response body in a code, a message and optional data. The static factories build
 * success results, and asOk turns an existing instance into one.
 */
package com.prilalix.frame.core.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 统一响应对象：code 为 "ok" 表示成功，其它为错误码
 */
@Data
@Accessors(chain = true)
@ApiModel(description = "响应对象")
public class Ret<T> {
    /**
     * Used as both the code and the message of a success.
     */
    public static final String OK = "ok";

    @ApiModelProperty(value = "响应码(ok表示成功)", required = true)
    private String code;
    @ApiModelProperty(value = "响应信息", required = true)
    private String msg;
    @ApiModelProperty(value = "响应数据")
    private T data;

    public static <T> Ret<T> ok() {
        // Delegates with null data, so the client receives code and msg "ok" with no data.
        return ok(null);
    }

    public static <T> Ret<T> ok(T data) {
        return new Ret<T>().asOk(data);
    }

    /**
     * 设为成功并放入数据
     */
    public Ret<T> asOk(T data) {
        this.code = OK;
        this.msg = OK;
        this.data = data;
        return this;
    }
}
