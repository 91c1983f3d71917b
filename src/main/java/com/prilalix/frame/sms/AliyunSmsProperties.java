package com.prilalix.frame.sms;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from frame.sms.aliyun.*; all fields default to empty strings, so unset keys give empty
 * credentials rather than null.
 */
@ConfigurationProperties(prefix = "frame.sms.aliyun")
@Data
public class AliyunSmsProperties {
    private String accessKeyId = "";
    private String accessSecret = "";
    /**
     * Used as SignName whenever send is called without an explicit sign.
     */
    private String defaultSign = "";
}
