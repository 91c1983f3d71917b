/*
 * Admin endpoints for the code generator: list full entity metadata, list trimmed entity
 * summaries, and download generated code as a zip. Each handler first calls Bizs.assertTrue on
 * coreSdk.isDebug() with message "403", so these endpoints work only in debug mode. Entity data
 * comes from GeneratorService.getEntityList. The zip bytes come from GeneratorService.generateZip
 * and are written straight into the response body.
 */
package com.prilalix.frame.generate.api.admin;

import com.prilalix.frame.core.service.CoreSdk;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.generate.dto.EntityDto;
import com.prilalix.frame.generate.service.GeneratorService;
import com.prilalix.frame.jpa.dto.ListRet;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 生成代码controller
 */
@Api(tags = "公共")
@RestController
@RequestMapping("/admin/generate")
public class GenerateAdminApi {

    @Autowired
    private GeneratorService generatorService;
    @Autowired
    private CoreSdk coreSdk;

    @GetMapping("/entityList")
    @ApiOperation("取实体列表")
    public ListRet<EntityDto> entityList() {
        Bizs.assertTrue(coreSdk.isDebug(), "403");
        List<EntityDto> entityList = generatorService.getEntityList();
        // Identity mapping returns each complete EntityDto, including its properties and import
        // lists.
        return ListRet.map(entityList, it -> it);
    }

    @GetMapping("/entityNameList")
    @ApiOperation("取实体列名称表")
    public ListRet<EntityDto> entityNameList() {
        Bizs.assertTrue(coreSdk.isDebug(), "403");
        List<EntityDto> entityList = generatorService.getEntityList();
        // Copies only name, comments and fullName into new DTOs, so the class, the properties and
        // the other generation details are left out of the response.
        return ListRet.map(entityList, it -> {
            EntityDto entityDto = new EntityDto();
            entityDto.setName(it.getName());
            entityDto.setComments(it.getComments());
            entityDto.setFullName(it.getFullName());
            return entityDto;
        });
    }

    @GetMapping("/generateZip")
    @ApiOperation(value = "生成zip代码包", consumes = "application/octet-stream; charset=UTF-8")
    public void generateZip(@Valid GenerateZipDto dto, HttpServletResponse response) throws IOException {
        Bizs.assertTrue(coreSdk.isDebug(), "403");
        byte[] bytes = generatorService.generateZip(dto.getPackageName(), dto.getEntityNames());
        // The attachment disposition makes browsers save the body as generated-code.zip.
        response.setHeader("Content-Disposition", "attachment; filename=\"generated-code.zip\"");
        // The whole archive is held in memory as a single byte array before it is written.
        response.getOutputStream().write(bytes);
    }

    @Getter
    @Setter
    public static class GenerateZipDto {
        @NotBlank
        @ApiModelProperty(value = "包名", example = "com.prilalix.cli")
        private String packageName = "com.prilalix.cli";
        @NotNull
        @ApiModelProperty(value = "实体名列表", example = "MpTemplate")
        private List<String> entityNames;
    }
}
