/*
 * Decides debug mode and builds absolute URLs from CoreProperties, using the active Spring profile
 * when no debug flag is configured.
 */
package com.prilalix.frame.core;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CoreSdk {
    @Value("${spring.profiles.active:''}")
    private String active;
    @Autowired
    private CoreProperties coreProperties;

    /**
     * 是否为调试
     */
    public boolean isDebug() {
        if (coreProperties.getIsDebug() != null) {
            return coreProperties.getIsDebug();
        }
        // With no explicit flag, debug is on only when the profile string equals exactly dev or
        // test, so a list such as dev,local does not count.
        return "dev".equals(active) || "test".equals(active);
    }

    /**
     * 获取应用配置的 origin
     */
    public String getOrigin() {
        return coreProperties.getOrigin();
    }

    /**
     * 根据一个 url 补全其 origin 获取完整 url
     *
     * @param path origin 的相对路径或者完整路径
     */
    public String completeUrl(String path) {
        if (path.startsWith("http:")|| path.startsWith("https:")) {
            return path;
        }
        return this.getOrigin().replaceAll("/+$", "") + (path.startsWith("/") ? "" : "/") + path;
    }
}
