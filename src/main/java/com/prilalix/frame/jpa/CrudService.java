/*
 * Makes the protected write operations inherited from EntityService public and transactional, with
 * each override simply delegating to super, so a concrete service built on this class exposes
 * save, delete and update to callers. The two query builders are widened to public too, but marked
 * deprecated to steer outside code toward the typed finder methods.
 */
package com.prilalix.frame.jpa;

import com.prilalix.frame.jpa.entity.IdEntity;

import java.io.Serializable;

import javax.persistence.TypedQuery;

import org.hibernate.query.NativeQuery;
import org.springframework.transaction.annotation.Transactional;

/**
 * 通用增删改查Service, 创建Service直接继承此类即可
 *
 * @param <T>  实体类型
 * @param <ID> 主键id类型
 */
public abstract class CrudService<T extends IdEntity<ID>, ID extends Serializable> extends EntityService<T, ID> {
    //====================以下方法提供事务============================//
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
    public T deleteById(ID id) {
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

    //====================以下方法不建议通过外部调用============================//

    /**
     * 不建议用
     */
    @Override
    @Deprecated
    public <R> TypedQuery<R> createQuery(Class<R> clazz, String jpql, Object... params) {
        // The returned query comes from the shared CommonDao and is not tied to this service's
        // entity type; its result type is set only by clazz.
        return super.createQuery(clazz, jpql, params);
    }

    /**
     * 不建议用
     */
    @Override
    @Deprecated
    public <R> NativeQuery<R> createNativeQuery(Class<R> clazz, String sql, Object... params) {
        return super.createNativeQuery(clazz, sql, params);
    }
}
