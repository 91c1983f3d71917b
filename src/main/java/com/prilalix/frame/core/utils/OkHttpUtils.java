/*
 * Sends HTTP GET and POST requests through one shared OkHttpClient and returns the response body
 * as a string. get and post build a Request and pass it to request, which runs it via execute and
 * closes the response after reading the body. encodeParams turns a map into a URL-encoded body for
 * the form post. I/O and encoding failures are rethrown as FrameException.
 */
package com.prilalix.frame.core.utils;

import com.prilalix.frame.core.exception.FrameException;

import java.io.IOException;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Map;

import javax.validation.constraints.NotNull;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * okhttp工具类
 */
public class OkHttpUtils {

    private static final Logger log = LoggerFactory.getLogger(OkHttpUtils.class);

    /**
     * One client serves every call, so its connection pool and threads are reused; only the read
     * timeout is set, to 20 seconds, and other timeouts keep OkHttp's defaults.
     */
    private static final OkHttpClient OK_HTTP_CLIENT = new OkHttpClient.Builder()
            .readTimeout(Duration.ofSeconds(20))
            .build();

    /** 表单发送方式的content type */
    public static final MediaType FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded;charset=utf-8");
    /** 文本发送方式的content type */
    public static final MediaType TEXT_MEDIA_TYPE = MediaType.parse("text/plain;charset=utf-8");

    /** 获取字符串形式内容
     * @param url 请求的base url（可以包含params）
     * @return 获得的字符串内容
     */
    public static String get(String url) {
        Request request = new Request.Builder()
                .url(url).get().build();
        return request(request);
    }

    /** 发送post请求
     * @param url 请求的base url（可以包含params）
     * @param params 参数map
     * @return 获得的字符串内容
     * 使用form发送content type
     */
    @NotNull
    public static String post(String url, Map<String, String> params) {
        // Example: a map iterating a=x y then b=1 is sent as a=x+y&b=1 with the form media type.
        return post(url, encodeParams(params), FORM_MEDIA_TYPE);
    }

    /** 发送post请求
     * @param url 请求的base url（可以包含params）
     * @param textBody body内容
     * @param mediaType representing the media-types in the Content-Type and Content-Disposition headers.
     * @return 获得的字符串内容
     */
    @NotNull
    public static String post(String url, String textBody, MediaType mediaType) {
        // The charset in mediaType decides how textBody is encoded into bytes; both constants here
        // name utf-8.
        RequestBody body = RequestBody.create(mediaType, textBody);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        return request(request);
    }


    /** 编码参数
     * @param params 参数map
     * @return 参数
     */
    @NotNull
    public static String encodeParams(Map<String, String> params) {
        return encodeParams("UTF-8", params);
    }

    public static String encodeParams(String charset, Map<String, String> params) {
        try {
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, String> it : params.entrySet()) {
                log.debug(it.getKey());
                if (builder.length() > 0) {
                    builder.append("&");
                }
                // URLEncoder encodes spaces as + and reserved characters as %XX; a null key or
                // value throws, which the catch turns into FrameException, as it does for an
                // unknown charset name.
                builder.append(URLEncoder.encode(it.getKey(), charset)).append("=")
                        .append(URLEncoder.encode(it.getValue(), charset));
            }
            return builder.toString();
        } catch (Exception e) {
            throw FrameException.of("参数编码失败:" + e.getMessage(), e);
        }
    }

    /**
     * Returns the open Response; the caller must close it, as request does, or the connection is
     * not released.
     */
    public static Response execute(Request request) {
        Call call = OK_HTTP_CLIENT.newCall(request);
        try {
            return call.execute();
        } catch (IOException e) {
            throw FrameException.of("执行http请求失败:" + e.getMessage(), e);
        }
    }

    @NotNull
    public static String request(Request request) {
        try (Response response = execute(request)) {
            ResponseBody body = response.body();
            // The status code is not checked, so error responses return their body like successful
            // ones; a missing body yields an empty string, and string() reads the whole body into
            // memory.
            return body == null ? "" : body.string();
        } catch (IOException e) {
            throw FrameException.of("执行http请求失败:" + e.getMessage(), e);
        }
    }
}
