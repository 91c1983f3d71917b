/*
 * Sends plain GET requests to the test stub over HTTPS and reads its JSON answers. get is the
 * general call, and code wraps it for the stub's code-issuing endpoint.
 */
package com.prilalix.frame.wx;

import com.jayway.jsonpath.JsonPath;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * 调用替身（stubs/server.py）上的测试专用接口，如 /stub/code：替身按 openid 发放授权码
 */
public final class WxStub {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private WxStub() {
    }

    public static String get(String host, String pathAndQuery) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create("https://" + host + pathAndQuery)).build();
            return CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 让替身为 openid 发放授权码（并记下给出的用户资料）
     */
    public static String code(String appId, String query) {
        return JsonPath.read(get("api.weixin.qq.com", "/stub/code?appid=" + appId + "&" + query), "$.code");
    }
}
