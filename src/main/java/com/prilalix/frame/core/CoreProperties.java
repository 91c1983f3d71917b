/*
 * Binds the frame.core settings: an optional debug override, and the origin used to complete
 * relative URLs.
 */
package com.prilalix.frame.core;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties("frame.core")
public class CoreProperties {
    private Boolean isDebug;
    // 应用访问 origin
    private String origin = "http://localhost:8080";
}
