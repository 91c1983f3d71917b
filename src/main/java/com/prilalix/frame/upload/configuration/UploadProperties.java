/*
 * Binds the frame.upload settings. The default directories are relative paths, so they resolve
 * against the process's working directory.
 */
package com.prilalix.frame.upload.configuration;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "frame.upload")
@Data
public class UploadProperties {
    private String saveDir = "./src/main/resources/public/upload";
    private String webUrl = "/upload/";
    private String safeDir = "./safe/upload/";
}
