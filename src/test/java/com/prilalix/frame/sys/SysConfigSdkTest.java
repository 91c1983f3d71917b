/*
 * Checks that SysConfigSdk stores a settings object as JSON keyed by its class name and reads it
 * back equal. It also checks that reading a type never stored gives an empty default, and that
 * afterwards a row holding [] exists for that type.
 */
package com.prilalix.frame.sys;

import static org.assertj.core.api.Assertions.assertThat;

import com.prilalix.frame.sys.dao.SysConfigRepository;
import com.prilalix.frame.sys.service.SysConfigSdk;

import java.util.ArrayList;

import lombok.Data;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class SysConfigSdkTest {
    @Autowired
    private SysConfigSdk sysConfigSdk;
    @Autowired
    private SysConfigRepository sysConfigRepository;

    @Data
    public static class SiteConfig {
        private String title;
        private int pageSize = 10;
    }

    /**
     * A list subtype gives a type whose empty default is written as [].
     */
    public static class NeverStored extends ArrayList<String> {
    }

    @Test
    void settingsRoundTripAsJson() {
        SiteConfig config = new SiteConfig();
        config.setTitle("站点");
        config.setPageSize(30);
        sysConfigSdk.update(config);

        assertThat(sysConfigSdk.read(SiteConfig.class)).isEqualTo(config);
        assertThat(sysConfigRepository.getByClazz(SiteConfig.class.getName()).getJson())
                .isEqualTo("{\"title\":\"站点\",\"pageSize\":30}");
    }

    @Test
    void neverStoredReadsAsEmptyDefault() {
        assertThat(sysConfigSdk.read(NeverStored.class)).isEmpty();
        assertThat(sysConfigRepository.getByClazz(NeverStored.class.getName()).getJson()).isEqualTo("[]");
    }
}
