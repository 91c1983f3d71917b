/*
 * Exposes GET /base/swagger/test, which binds and validates a Test object from the request along
 * with a required Sex parameter, then returns the object unchanged so the docs show the same model
 * as input and output.
 */
package com.prilalix.frame.doc.api;

import com.prilalix.frame.auth.enums.Sex;
import com.prilalix.frame.doc.annotation.ApiRet;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "公共")
@RestController
@RequestMapping("/base/swagger")
public class SwaggerBaseApi {
    /**
     * ApiRetSwaggerPlugin prepends this value to the operation notes as a returned-properties
     * hint.
     */
    @ApiRet("sex")
    @GetMapping("/test")
    @ApiOperation("swagger测试")
    public SwaggerBaseDto.Test test(@Valid SwaggerBaseDto.Test dto, @RequestParam Sex paramSex) {
        return dto;
    }
}
