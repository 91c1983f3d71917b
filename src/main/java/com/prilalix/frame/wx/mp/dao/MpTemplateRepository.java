/*
 * Spring Data lookups of stored template messages by local code or WeChat code.
 */
package com.prilalix.frame.wx.mp.dao;

import com.prilalix.frame.wx.mp.entity.MpTemplate;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.lang.Nullable;

public interface MpTemplateRepository extends JpaRepository<MpTemplate, String> {
    @Nullable
    MpTemplate getFirstByCodeAndIsDisableFalse(String code);

    /**
     * Matches the argument against wxCode and skips rows whose wxId is null.
     */
    @Nullable
    MpTemplate getFirstByWxCodeAndWxIdNotNull(String code);

    Optional<MpTemplate> getByCode(String code);
}
