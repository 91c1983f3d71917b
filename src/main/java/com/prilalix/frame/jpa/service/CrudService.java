/*
 * Exposes EntityService's write operations as public methods, each with its own @Transactional
 * declaration and delegating unchanged to the superclass; reads are inherited as they are.
 */
package com.prilalix.frame.jpa.service;

import com.prilalix.frame.jpa.entity.IdEntity;

import java.io.Serializable;

import org.springframework.transaction.annotation.Transactional;

/**
 * 说明：CRUD操作服务<br/>
 * 此类不提供直接对tree结构的删除，对于tree结构请在子类中进行单独实现<br/>
 */
public abstract class CrudService<T extends IdEntity<ID>, ID extends Serializable> extends EntityService<T, ID> {

    //region CREATE UPDATE

    /**
     * 保存实体
     */
    @Override
    @Transactional
    public void save(T vo) {
        // Only visibility and the transaction annotation change here; persistence rules, such as
        // persist requiring a new entity, come from the superclass.
        super.save(vo);
    }
    //endregion

    //region DELETE

    /**
     * 删除实体
     */
    @Override
    @Transactional
    public void delete(T entity) {
        super.delete(entity);
    }

    @Override
    @Transactional
    public T deleteById(ID id) {
        // Returns whatever commonDao.deleteById yields for this id.
        return super.deleteById(id);
    }
    //endregion

    //region UPDATE

    @Override
    @Transactional
    public void updateInclude(Object vo, T entity, String properties, boolean ignoreNull) {
        super.updateInclude(vo, entity, properties, ignoreNull);
    }

    @Override
    @Transactional
    public void updateAll(Object vo, T entity, boolean ignoreNull) {
        super.updateAll(vo, entity, ignoreNull);
    }
    //endregion
}
