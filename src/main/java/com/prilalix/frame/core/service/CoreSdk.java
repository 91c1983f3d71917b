/*
 * Decides debug mode and builds absolute URLs from the configured origin, both read from
 * CoreProperties. An explicit debug flag wins over the active Spring profile.
 */
package com.prilalix.frame.core.service;

import com.prilalix.frame.core.configuration.CoreProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CoreSdk {

    @Value("${spring.profiles.active:''}")
    private String active;
    @Autowired
    private CoreProperties coreProperties;

    public boolean isDebug() {
        if (coreProperties.getIsDebug() != null) {
            return coreProperties.getIsDebug();
        }
        // Used only when no debug flag is configured. The profile string is compared whole, so a
        // list such as "dev,test" matches neither value.
        return "dev".equals(active) || "test".equals(active);
    }

    public String getOrigin() {
        return coreProperties.getOrigin();
    }

    public String completeUrl(String path) {
        if (path.startsWith("http:") || path.startsWith("https:")) {
            return path;
        } else {
            return getOrigin().replaceAll("/+$", "") + (path.startsWith("/") ? "" : "/") + path;
        }
    }
}
