/*
 * Serves a GET at /base/public/swagger that returns the configured base package wrapped in Ret.ok,
 * so a reply shows both that the controller is mapped and which package the settings name.
 */
package com.prilalix.frame.swagger;

import com.prilalix.frame.core.Ret;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * swagger公共服务。
 */
@RestController
@RequestMapping(value = "/base/public")
@Api(tags = "公共")
public class SwaggerBaseApi {
    /**
     * Field-injected by Spring, so it is set before any request reaches test().
     */
    @Autowired
    private SwaggerProperties properties;

    @ApiOperation(value = "swagger测试", notes = "如能能看到此接口表明swagger扫描已生效。")
    @GetMapping(value = "swagger")
    public Ret<String> test() {
        // Echoes the property as is, so a missing value comes back inside the success result.
        return Ret.ok(properties.getBasePackage());
    }
}
