/*
 * Rate-limits web requests by client IP: registered as a Spring MVC interceptor on the configured
 * path patterns, it passes each controller call's IP to IpFilterSdk and turns a BizException into
 * a JSON Ret response that ends the request.
 */
package com.prilalix.frame.filter.sdk;

import com.prilalix.frame.core.exception.BizException;
import com.prilalix.frame.core.dto.Ret;
import com.prilalix.frame.core.utils.IpUtils;
import com.prilalix.frame.core.utils.JsonUtils;
import com.prilalix.frame.filter.configuration.IpFilterProperties;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * bean名与filter/server中的同名类区分
 */
@Component("ipFilterSdkAdvice")
public class IpFilterAdvice implements HandlerInterceptor, WebMvcConfigurer {
    @Autowired
    private IpFilterSdk ipFilterSdk;
    @Autowired
    private IpFilterProperties ipFilterProperties;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // The patterns are split on commas without trimming, so a space after a comma stays part
        // of the next pattern.
        registry.addInterceptor(this)
                .addPathPatterns(ipFilterProperties.getPathPatterns().split(","));
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // Only controller methods are counted; other handlers such as static resources pass
        // through.
        if (handler instanceof HandlerMethod) {
            try {
                String ip = IpUtils.getIp(request);
                ipFilterSdk.filter(ip);
            } catch (BizException e) {
                Ret<?> ret = new Ret<>();
                ret.setCode(e.getCode());
                ret.setMsg(e.getMsg());
                response.setContentType("application/json;charset=UTF-8");
                PrintWriter writer = response.getWriter();
                writer.println(JsonUtils.toJson(ret));
                writer.close();
                // Returning false stops the chain, so the controller never runs and the JSON body
                // written above is the whole response.
                return false;
            }
        }
        return true;
    }
}
