/*
 * Finds and writes the session id under one configurable name, so clients can send it as a request
 * parameter, a header or a cookie. On reading, the first non-blank source wins, in the order
 * parameter, then header, then cookie. On writing, the id goes out both as an HttpOnly cookie and
 * as a response header. Expiring sends an empty cookie with max age zero so the browser drops it.
 */
package com.prilalix.frame.auth.session;

import com.prilalix.frame.core.utils.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.session.web.http.CookieHttpSessionIdResolver;
import org.springframework.session.web.http.HttpSessionIdResolver;

/**
 * 此类修改版本自
 * @see org.springframework.session.web.http.CookieHttpSessionIdResolver
 */
public class CommonHttpSessionIdResolver implements HttpSessionIdResolver {

    /**
     * 记录ATTR_NAME到指定request的ATTR，以便于感知是否执行过setSessionId方法
     * 例如：登录时执行过setSessionId方法，后续filter执行时就不必再执行一次
     */
    private static final String WRITTEN_SESSION_ID_ATTR = CookieHttpSessionIdResolver.class
            .getName().concat(".WRITTEN_SESSION_ID_ATTR");

    /**
     * SessionId的名称
     */
    private String tokenName;
    /**
     * 最大有效存活秒
     */
    private int maxAge;

    /**
     * 指定sessionId的名称和最大有效存活秒
     */
    public CommonHttpSessionIdResolver(String tokenName, int maxAge) {
        // The name is used as the parameter name, the header name and the cookie name alike.
        this.tokenName = tokenName;
        this.maxAge = maxAge;
    }

    /**
     * 根据request请求解析sessionId，不存在返回空。
     */
    @Override
    public List<String> resolveSessionIds(HttpServletRequest request) {
        //先尝试从参数里获取
        String sessionId = request.getParameter(this.tokenName);
        // A blank parameter counts as absent and falls through to the header.
        if (StringUtils.isNotBlank(sessionId)) {
            return Collections.singletonList(sessionId);
        }
        //再尝试从请求头里获取
        sessionId = request.getHeader(this.tokenName);
        // Only reached when the parameter is missing or blank, so a parameter overrides a header
        // that holds a different id.
        if (StringUtils.isNotBlank(sessionId)) {
            return Collections.singletonList(sessionId);
        }

        //最后尝试从Cookie里获取
        return Arrays.stream(Optional.ofNullable(request.getCookies()).orElse(new Cookie[0]))
                .filter(it -> this.tokenName.equals(it.getName()))
                .map(Cookie::getValue)
                .collect(Collectors.toList());
    }

    /**
     * 保存sessionId到请求头、Cookie，以便后续取出
     */
    @Override
    public void setSessionId(HttpServletRequest request, HttpServletResponse response, String sessionId) {
        // Writes only when this request has not already written the same id. For example, a login
        // that sets the id means a later call in the same request with that id adds no second
        // cookie, while a different id is still written.
        if (!sessionId.equals(request.getAttribute(WRITTEN_SESSION_ID_ATTR))) {
            request.setAttribute(WRITTEN_SESSION_ID_ATTR, sessionId);
            // The cookie lives for the configured maxAge seconds.
            Cookie cookie = getCookie(sessionId, maxAge);
            // Marks the cookie secure only when the request itself arrived over a secure channel,
            // so plain-HTTP setups keep working.
            cookie.setSecure(request.isSecure());
            response.addCookie(cookie);
            // Also returned as a header so clients that do not keep cookies can read the id and
            // send it back.
            response.setHeader(this.tokenName, sessionId);
        }
    }

    /**
     * 去除sessionId对应Cookie。
     */
    @Override
    public void expireSession(HttpServletRequest request, HttpServletResponse response) {
        // A max age of zero tells the browser to delete the cookie right away. The header is not
        // cleared here.
        Cookie cookie = getCookie("", 0);
        cookie.setSecure(request.isSecure());
        response.addCookie(cookie);
    }

    /**
     * Path "/" makes the cookie apply to the whole site, and HttpOnly keeps page scripts from
     * reading it. Both must match the cookie that was set for expiry to replace it.
     */
    private Cookie getCookie(String value, int maxAge) {
        Cookie cookie = new Cookie(this.tokenName, value);
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        cookie.setMaxAge(maxAge);
        return cookie;
    }
}
