/*
 * Base interface for all DAOs; resolves the entity and key classes from the type arguments a
 * concrete DAO gives BaseDao.
 */
package com.prilalix.frame.jpa.dao;

import com.prilalix.frame.jpa.entity.IdEntity;

import java.io.Serializable;

/**
 * 系统所有Dao的基类
 * ID为实体的主键类型
 * T为实体类型
 */
public interface BaseDao<T extends IdEntity<ID>, ID extends Serializable> {

    /**
     * 获取Dao的Entity实例类型
     *
     * @return Entity实例类型
     */
    default Class<T> getEntityClass() {
        // The resolved arguments come back in BaseDao's order, T first and ID second; results are
        // cached by class in Utils.
        Class<?>[] classes = Utils.resolveTypeArguments(getClass());
        // The result is null when getClass does not bind BaseDao's type variables.
        if (classes == null || classes.length == 0) {
            throw new IllegalArgumentException(String.format("无法获得[%s]相对[%s]泛型参数:T", this.getClass().getSimpleName(), BaseDao.class.getSimpleName()));
        }
        return (Class<T>) classes[0];
    }

    /**
     * 获取Dao的主键实例类型
     *
     * @return 主键实例类型
     */
    default Class<ID> getIdClass() {
        Class<?>[] classes = Utils.resolveTypeArguments(getClass());
        // Both T and ID must resolve, so fewer than two arguments is treated as failure.
        if (classes == null || classes.length < 2) {
            throw new IllegalArgumentException(String.format("无法获得[%s]相对[%s]泛型参数:ID", this.getClass().getSimpleName(), BaseDao.class.getSimpleName()));
        }
        return (Class<ID>) classes[1];
    }


}
