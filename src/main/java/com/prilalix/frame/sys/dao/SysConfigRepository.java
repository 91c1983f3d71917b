/*
 * Data access for SysConfig rows, with a lookup by stored class name that may return null.
 */
package com.prilalix.frame.sys.dao;

import com.prilalix.frame.jpa.dao.CrudDao;
import com.prilalix.frame.sys.entity.SysConfig;

import org.springframework.lang.Nullable;

public interface SysConfigRepository extends CrudDao<SysConfig, Long> {
    @Nullable
    SysConfig getByClazz(String clazz);
}
