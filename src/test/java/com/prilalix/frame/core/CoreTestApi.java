package com.prilalix.frame.core;

import com.prilalix.frame.core.dto.Ret;
import com.prilalix.frame.core.utils.Bizs;

import java.time.Duration;
import java.time.LocalDateTime;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import lombok.Data;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 测试用接口：触发各类错误，回显请求体
 */
@RestController
@RequestMapping("/test/core")
public class CoreTestApi {

    @Data
    public static class Body {
        @NotBlank
        private String name;
        private LocalDateTime time;
        private Duration duration;
    }

    @GetMapping("/biz")
    public Ret<?> biz(@RequestParam Integer id) {
        Bizs.throwMsg("sys.entity.notExists", "Item#" + id);
        return Ret.ok();
    }

    @PostMapping("/echo")
    public Ret<Body> echo(@Valid @RequestBody Body body) {
        return Ret.ok(body);
    }

    @GetMapping("/boom")
    public Ret<?> boom() {
        throw new IllegalStateException("boom");
    }
}
