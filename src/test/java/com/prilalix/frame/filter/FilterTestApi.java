/*
 * Two GET endpoints under /test/filter, both returning an empty success Ret, give the filter tests
 * real handlers to reach; any request that gets refused is stopped by the surrounding filters,
 * never by these method bodies.
 */
package com.prilalix.frame.filter;

import com.prilalix.frame.core.dto.Ret;
import com.prilalix.frame.filter.sdk.ApiLock;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 测试用接口：/ip 在 IP 限流的路径内，/lock 带 @ApiLock
 */
@RestController
@RequestMapping("/test/filter")
public class FilterTestApi {

    @GetMapping("/ip")
    public Ret<?> ip() {
        return Ret.ok();
    }

    @ApiLock(1)
    @GetMapping("/lock")
    public Ret<?> lock() {
        return Ret.ok();
    }
}
