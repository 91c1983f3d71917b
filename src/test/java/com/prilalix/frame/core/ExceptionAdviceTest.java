package com.prilalix.frame.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.prilalix.frame.core.configuration.CoreProperties;
import com.prilalix.frame.core.utils.MessageUtils;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class ExceptionAdviceTest {
    @Autowired
    private MockMvc mvc;
    @Autowired
    private CoreProperties coreProperties;

    @Test
    void bizExceptionGivesCodeAndMessage() throws Exception {
        mvc.perform(get("/test/core/biz").param("id", "7"))
                .andExpect(jsonPath("$.code").value("sys.entity.notExists"))
                .andExpect(jsonPath("$.msg").value("数据不存在:Item#7"));
        // 宿主的 META-INF/*messages*.properties 按 UTF-8 读取
        assertThat(MessageUtils.getMsg("test.utf8")).isEqualTo("中文消息");
    }

    @Test
    void requestErrorsGiveTheirRet() throws Exception {
        mvc.perform(post("/test/core/echo").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\" \"}"))
                .andExpect(jsonPath("$.code").value("sys.params.invalid"))
                .andExpect(jsonPath("$.msg").value(Matchers.startsWith("参数错误:")));
        mvc.perform(post("/test/core/echo").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"a\",\"time\":\"2024/01/02\"}"))
                .andExpect(jsonPath("$.code").value("400"))
                .andExpect(jsonPath("$.msg").value("参数[time]须为LocalDateTime类型，值[2024/01/02]缺失或无法转换"));
        mvc.perform(post("/test/core/echo").contentType(MediaType.APPLICATION_JSON).content("{"))
                .andExpect(jsonPath("$.code").value("500"));
        mvc.perform(post("/test/core/echo").contentType(MediaType.TEXT_PLAIN).content("a"))
                .andExpect(jsonPath("$.code").value("sys.http.mediaTypeNotSupported"));
        mvc.perform(get("/test/core/biz").param("id", "x"))
                .andExpect(jsonPath("$.code").value("400"))
                .andExpect(jsonPath("$.msg").value("参数[id]须为Integer类型，值[x]缺失或无法转换"));
        mvc.perform(get("/test/core/biz"))
                .andExpect(jsonPath("$.code").value("400"))
                .andExpect(jsonPath("$.msg").value("参数[id]须为Integer类型，值[]缺失或无法转换"));
        mvc.perform(put("/test/core/biz"))
                .andExpect(jsonPath("$.code").value("405"));
    }

    @Test
    void debugDecidesWhetherDetailsShow() throws Exception {
        mvc.perform(get("/test/core/boom"))
                .andExpect(jsonPath("$.code").value("500"))
                .andExpect(jsonPath("$.msg").value("服务器内部错误"))
                .andExpect(jsonPath("$.data").doesNotExist());
        coreProperties.setIsDebug(true);
        try {
            mvc.perform(get("/test/core/boom"))
                    .andExpect(jsonPath("$.msg").value("IllegalStateException:boom"))
                    .andExpect(jsonPath("$.data").value(Matchers.containsString("CoreTestApi.boom")));
        } finally {
            coreProperties.setIsDebug(false);
        }
    }

    @Test
    void jsonTimeFormats() throws Exception {
        mvc.perform(post("/test/core/echo").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"a\",\"time\":\"2024-01-02 03:04:05\",\"duration\":\"PT1H30M\"}"))
                .andExpect(jsonPath("$.code").value("ok"))
                .andExpect(jsonPath("$.data.time").value("2024-01-02 03:04:05"))
                .andExpect(jsonPath("$.data.duration.asMinutes").value(90))
                .andExpect(jsonPath("$.data.duration.asExpression").value("PT1H30M"));
    }
}
