/*
 * Binds the frame.upload settings: where web-served uploads are written, the URL prefix they are
 * served under, and where safe uploads go.
 */
package com.prilalix.frame.upload;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "frame.upload")
@Data
public class UploadProperties {

    /**
     * 文件存储位置
     */
    private String saveDir = "./src/main/resources/public/upload";
    /**
     * web请求地址路径
     */
    private String webUrl = "/upload/";
    /**
     * 安全文件存储位置
     */
    private String safeDir = "./safe/upload/";
}
