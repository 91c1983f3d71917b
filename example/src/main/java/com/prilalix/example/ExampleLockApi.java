package com.prilalix.example;

import com.prilalix.frame.core.dto.Ret;
import com.prilalix.frame.filter.sdk.ApiLock;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例防重复提交：同一登录用户 5 秒内只能提交一次
 */
@RestController
public class ExampleLockApi {

    @ApiLock(5)
    @PostMapping("/base/example/submit")
    public Ret<String> submit() {
        return Ret.ok("已提交");
    }
}
