/*
 * Holds WeChat Pay settings that Spring Boot binds from keys under frame.wx.pay. Lombok generates
 * the accessors, and any field left unset keeps the default shown or stays null.
 */
package com.prilalix.frame.wx.pay.configuration;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "frame.wx.pay")
@Data
public class WxPayProperties {
    private String serverUrl = "";
    private String serverName = "互联网平台";
    private boolean noCredit = false;
    private String appId;
    private String mchId;
    private String mchKey;
    private String subAppId;
    private String subMchId;
    private String keyPath;
    private boolean useSandboxEnv = false;
}
