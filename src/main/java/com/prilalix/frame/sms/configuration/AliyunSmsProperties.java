/*
 * Holds frame.sms.aliyun settings: the key pair that builds the SMS client, and the fallback sign
 * name.
 */
package com.prilalix.frame.sms.configuration;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "frame.sms.aliyun")
@Data
public class AliyunSmsProperties {
    private String accessKeyId = "";
    private String accessSecret = "";
    private String defaultSign = "";
}
