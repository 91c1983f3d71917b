package com.prilalix.frame.ocr.configuration;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 腾讯AI开放平台OCR配置
 */
@Data
@ConfigurationProperties("frame.ocr.tencent")
public class OcrProperties {

    /**
     * 应用ID
     */
    private String appId;

    /**
     * 应用密钥（app_key），用于请求签名
     */
    private String key;
}
