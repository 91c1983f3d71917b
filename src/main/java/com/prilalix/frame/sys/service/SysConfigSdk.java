/*
 * Reads and writes typed configuration objects stored as JSON in SysConfig rows, one row per class
 * name. Both public methods go through initSysConfig, which creates and saves an empty row on
 * first access. A read of an unknown class therefore parses an empty object or an empty list.
 */
package com.prilalix.frame.sys.service;

import com.prilalix.frame.core.utils.JsonUtils;
import com.prilalix.frame.sys.dao.SysConfigRepository;
import com.prilalix.frame.sys.entity.SysConfig;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SysConfigSdk {

    @Autowired
    private SysConfigRepository sysConfigRepository;

    @Transactional
    public <T> T read(Class<T> configClass) {
        return JsonUtils.parse(initSysConfig(configClass).getJson(), configClass);
    }

    @Transactional
    public void update(Object value) {
        SysConfig sysConfig = initSysConfig(value.getClass());
        // No explicit save follows; the new JSON reaches the database only because the entity is
        // tracked inside this transaction.
        sysConfig.setJson(JsonUtils.toJson(value));
    }

    private SysConfig initSysConfig(Class<?> configClass) {
        SysConfig entity = sysConfigRepository.getByClazz(configClass.getName());
        if (entity == null) {
            entity = new SysConfig();
            entity.setClazz(configClass.getName());
            if (Collection.class.isAssignableFrom(configClass)) {
                entity.setJson("[]");
            } else {
                entity.setJson("{}");
            }
            sysConfigRepository.save(entity);
        }
        return entity;
    }
}
