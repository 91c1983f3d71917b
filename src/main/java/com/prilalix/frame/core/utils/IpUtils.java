/*
 * Finds the client IP by checking proxy headers in a fixed order, and falls back to the socket
 * address.
 */
package com.prilalix.frame.core.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * 客户端IP工具：经过代理时取代理头中的第一个地址
 */
public class IpUtils {
    /**
     * Order matters: the first header with a usable value wins.
     */
    private static final String[] HEADERS = {"X-Forwarded-For", "X-Real-IP", "Proxy-Client-IP", "WL-Proxy-Client-IP"};

    public static String getIp(HttpServletRequest request) {
        for (String header : HEADERS) {
            String ip = request.getHeader(header);
            if (StringUtils.isNotBlank(ip) && !"unknown".equalsIgnoreCase(ip)) {
                // Keeps only the first comma-separated entry, so "a, b" gives "a".
                return ip.split(",")[0].trim();
            }
        }
        return request.getRemoteAddr();
    }
}
