package com.prilalix.frame.doc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.prilalix.frame.core.dto.Ret;

import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.apache.shiro.authz.annotation.RequiresRoles;
import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@SpringBootTest
@AutoConfigureMockMvc
class SwaggerDocTest {
    @Autowired
    private MockMvc mvc;

    @RestController
    public static class ShiroDocApi {
        @GetMapping("/test/doc/shiro")
        @RequiresPermissions(value = {"DOC.A", "DOC.B"}, logical = Logical.OR)
        @RequiresRoles({"r1", "r2"})
        public Ret<?> shiro() {
            return Ret.ok();
        }
    }

    @Test
    void apiDocsListTheGroupsFromTheBasePackage() throws Exception {
        mvc.perform(get("/v2/api-docs").param("group", "ALL接口"))
                .andExpect(jsonPath("$.info.title").value("API文档"))
                .andExpect(jsonPath("$.paths['/base/swagger/test']").exists())
                .andExpect(jsonPath("$.paths['/admin/user']").exists())
                .andExpect(jsonPath("$.paths['/callback/wechat/pay']").exists())
                .andExpect(jsonPath("$.paths['/error']").doesNotExist());
        mvc.perform(get("/v2/api-docs").param("group", "管理员"))
                .andExpect(jsonPath("$.paths['/admin/user']").exists())
                .andExpect(jsonPath("$.paths['/base/swagger/test']").doesNotExist());
        mvc.perform(get("/v2/api-docs").param("group", "公共接口"))
                .andExpect(jsonPath("$.paths['/base/auth/login/username']").exists())
                .andExpect(jsonPath("$.paths['/admin/user']").doesNotExist());
        mvc.perform(get("/v2/api-docs").param("group", "回调接口"))
                .andExpect(jsonPath("$.paths['/callback/wechat/pay']").exists())
                .andExpect(jsonPath("$.paths['/base/auth/user']").doesNotExist());
        mvc.perform(get("/swagger-resources"))
                .andExpect(jsonPath("$[*].name", Matchers.containsInAnyOrder("ALL接口", "管理员", "个人用户", "公共接口", "回调接口")));
    }

    @Test
    void pluginsShapeTheDocs() throws Exception {
        String test = "$.paths['/base/swagger/test'].get";
        String sexValues = "[UNKNOWN: 未知, MAN: 男, WOMAN: 女]";
        mvc.perform(get("/v2/api-docs").param("group", "ALL接口"))
                .andExpect(jsonPath(test + ".description").value(Matchers.startsWith("[返回属性:sex]\r\n[无权限要求]\r\n")))
                .andExpect(jsonPath(test + ".parameters[?(@.name=='name')].required").value(true))
                .andExpect(jsonPath(test + ".parameters[?(@.name=='paramSex')].description").value("paramSex" + sexValues))
                .andExpect(jsonPath(test + ".parameters[?(@.name=='sex')].description").value("性别" + sexValues))
                .andExpect(jsonPath("$.definitions['SwaggerBaseDto.Test'].required", Matchers.contains("name", "sex")))
                .andExpect(jsonPath("$.definitions['SwaggerBaseDto.Test'].properties.sex.description").value("性别" + sexValues))
                .andExpect(jsonPath("$.paths['/base/auth/user'].get.description").value(Matchers.startsWith("[返回属性:id,username,")))
                .andExpect(jsonPath("$.paths['/base/auth/user'].get.description").value(Matchers.containsString("[要求登录]\r\n")))
                .andExpect(jsonPath("$.paths['/test/doc/shiro'].get.description")
                        .value(Matchers.startsWith("[要求权限:DOC.A 或 DOC.B]\r\n[要求角色:r1 + r2]\r\n")));
    }

    @Test
    void swaggerTestEchoesTheBoundDto() throws Exception {
        mvc.perform(get("/base/swagger/test").param("name", "abc").param("sex", "MAN").param("paramSex", "WOMAN"))
                .andExpect(jsonPath("$.name").value("abc"))
                .andExpect(jsonPath("$.sex.name").value("MAN"))
                .andExpect(jsonPath("$.sex.text").value("男"));
        mvc.perform(get("/base/swagger/test").param("name", " ").param("paramSex", "WOMAN"))
                .andExpect(jsonPath("$.code").value("sys.params.invalid"))
                .andExpect(jsonPath("$.msg").value(Matchers.allOf(Matchers.containsString("name must not be blank"),
                        Matchers.containsString("sex must not be null"))));
        mvc.perform(get("/base/swagger/test").param("name", "a").param("sex", "MAN").param("paramSex", "X"))
                .andExpect(jsonPath("$.code").value("400"));
    }
}
