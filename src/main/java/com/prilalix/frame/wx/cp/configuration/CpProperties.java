/*
 * Binds the frame.wx.cp.* settings: the shared corp id, one entry per agent app, and optional
 * fixed lifetimes for cached tokens and tickets.
 */
package com.prilalix.frame.wx.cp.configuration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "frame.wx.cp")
public class CpProperties {
    private String corpId;
    private List<AppConfig> configs = new ArrayList<>();
    /**
     * A zero or negative value, zero being the default, makes RedisCpConfigStorage use the
     * lifetime reported with each token or ticket.
     */
    private Duration accessTokenExpire = Duration.ofSeconds(0);
    private Duration ticketExpire = Duration.ofSeconds(0);

    public CpProperties() {
        // Placeholder app, so the list is never empty when nothing is configured.
        configs.add(new AppConfig());
    }

    @Getter
    @Setter
    public static class AppConfig {
        private Integer agentId = 0;
        private String secret = "";
        private String token = "";
        private String aesKey = "";
    }
}
