/*
 * Wraps the inherited save, delete and update operations of EntityService in Spring transactions.
 * Each override only delegates to the superclass under @Transactional, so subclasses get write
 * methods that run inside a transaction. The two query-building methods are also overridden and
 * pass their arguments straight through.
 */
package com.prilalix.frame.jpa;

import com.prilalix.frame.jpa.entity.IdEntity;

import java.io.Serializable;

import javax.persistence.TypedQuery;

import org.hibernate.query.NativeQuery;
import org.springframework.transaction.annotation.Transactional;

/**
 * 实体带事务操作包装类
 */
public abstract class CurdService<I extends Serializable, T extends IdEntity<I>> extends EntityService<T, I> {

    @Override
    @Transactional
    public void save(T vo) {
        super.save(vo);
    }


    @Override
    @Transactional
    public void delete(T entity) {
        super.delete(entity);
    }


    @Override
    @Transactional
    public T deleteById(I id) {
        return super.deleteById(id);
    }


    @Override
    @Transactional
    public T updateInclude(T vo, String properties) {
        return super.updateInclude(vo, properties);
    }


    @Override
    @Transactional
    public void updateInclude(Object vo, T entity, String properties) {
        super.updateInclude(vo, entity, properties);
    }


    /**
     * 通过查询语句创建 TypedQuery 查询
     */
    @Override
    public <R> TypedQuery<R> createQuery(Class<R> clazz, String jpql, Object... params) {
        return super.createQuery(clazz, jpql, params);
    }

    @Override
    public <R> NativeQuery<R> createNativeQuery(Class<R> clazz, String sql, Object... params) {
        return super.createNativeQuery(clazz, sql, params);
    }

}
