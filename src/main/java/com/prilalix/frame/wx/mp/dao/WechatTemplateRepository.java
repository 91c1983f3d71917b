/*
 * Spring Data JPA lookups for template-message records, each returning the first match or null.
 */
package com.prilalix.frame.wx.mp.dao;

import com.prilalix.frame.wx.mp.entity.WechatTemplate;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.lang.Nullable;

public interface WechatTemplateRepository extends JpaRepository<WechatTemplate, String> {

    @Nullable
    WechatTemplate getFirstByCodeAndIsDisableFalse(String code);

    /**
     * Matches only rows whose templateId is set.
     */
    @Nullable
    WechatTemplate getFirstByTemplateCodeAndTemplateIdNotNull(String templateCode);

}
