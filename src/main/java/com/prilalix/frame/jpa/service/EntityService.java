/*
 * Generic service that runs queries and writes for one entity type T through an injected CommonDao
 * and its EntityManager. The constructor resolves T from the concrete subclass and each query
 * passes that class along, so subclasses only fix the type arguments. Write methods are protected
 * here, and subclasses such as CrudService make them public; lookups by id return an Optional or
 * raise a message-coded business error.
 */
package com.prilalix.frame.jpa.service;

import com.prilalix.frame.core.exception.FrameException;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.jpa.dao.CommonDao;
import com.prilalix.frame.jpa.entity.IdEntity;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.GenericTypeResolver;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.transaction.annotation.Transactional;

/**
 * 说明：实体查询服务服务
 * 此类不提供直接对tree结构的删除，对于tree结构请在子类中进行单独实现<br/>
 */
public abstract class EntityService<T extends IdEntity<ID>, ID extends Serializable> {

    /**
     * getClass() makes the logger carry the concrete subclass name.
     */
    protected Logger log = LoggerFactory.getLogger(getClass());

    //region 基础数据

    private Class<T> entityClass;

    @Autowired
    protected CommonDao commonDao;

    /**
     * 获得实体的类型
     */
    @SuppressWarnings("unchecked")
    public EntityService() {
        try {
            // If the type arguments cannot be resolved, resolveTypeArguments returns null and
            // indexing it throws NullPointerException, which the catch turns into a
            // FrameException, so construction fails.
            entityClass = (Class<T>) GenericTypeResolver.resolveTypeArguments(getClass(), EntityService.class)[0];
        } catch (Exception e) {
            String msg = String.format("\u83b7\u53d6[%s] \u7ee7\u627f [%s<T,ID>]\u7684\u7b2c1\u4e2a\u6cdb\u578b\u53c2\u6570<T>\u7684\u5b9e\u9645\u7c7b\u578b\u5931\u8d25:%s", getClass().getSimpleName(), EntityService.class.getSimpleName(), e.getMessage());
            throw FrameException.of(msg, e);
        }
    }
    //endregion

    //region 查询

    /**
     * read by id
     */
    public Optional<T> get(ID id) {
        return commonDao.get(getEntityClass(), id);
    }


    public T read(ID id) {
        if (id == null) {
            Bizs.throwMsg("sys.entity.notExists", getEntityClass().getSimpleName() + "#" + null);
        }
        // This lookup goes straight to the EntityManager rather than through commonDao.get, and a
        // null id is reported before find, which per JPA rejects a null key.
        T entity = commonDao.getEntityManager().find(getEntityClass(), id);
        if (entity == null) {
            Bizs.throwMsg("sys.entity.notExists", getEntityClass().getSimpleName() + "#" + id);
        }
        return entity;
    }

    /**
     * 读取值一个实体,若不存在,则提示指定错误信息
     */
    public T read(ID id, String code, Object... args) {
        if (id == null) {
            log.info(String.format("\u5b9e\u4f53[%s]id\u4e3anull", getEntityClass().getSimpleName()));
            // The caller's code and args replace the default not-exists message; the entity type
            // is only logged.
            Bizs.throwMsg(code, args);
        }
        T entity = commonDao.getEntityManager().find(getEntityClass(), id);
        // The returned entity is whatever Bizs.assertNotNull yields for the found value.
        return Bizs.assertNotNull(entity, code, args);
    }

    /**
     * 获取单个实体
     */
    public Optional<T> getByJpql(String jpql, Object... params) {
        return commonDao.getByJpql(getEntityClass(), jpql, params);
    }

    /**
     * 获取单个实体
     */
    public Optional<T> getByProperties(String properties, Object... values) {
        return commonDao.getByProperties(getEntityClass(), properties, values);
    }

    /**
     * 分页查询,相当于jpql： from entity where properties...
     */
    public List<T> findByProperties(String properties, int pageNo, int pageSize, Object... values) {
        return commonDao.findByProperties(getEntityClass(), properties, pageNo, pageSize, values);
    }

    /**
     * 分页查询
     */
    public List<T> findByJpql(String jpql, int pageNo, int pageSize, Object... params) {
        return commonDao.findByJpql(getEntityClass(), jpql, pageNo, pageSize, params);
    }

    /**
     * @return 数据条数
     */
    public long countByJpql(String jpql,Object... params){
        // Unlike the other queries, no entity class is passed, so the JPQL text alone decides what
        // is counted.
        return commonDao.countByJpql(jpql,params);
    }

    /**
     * 分页查询
     */
    public Page<T> findByJpql(String jpql, Pageable pageable, Object... params) {
        return commonDao.findByJpql(getEntityClass(), jpql, pageable, params);
    }

    //endregion

    //region CREATE

    /**
     * 保存实体
     */
    @Transactional
    protected void save(T vo) {
        // persist expects a new entity; per JPA a detached one raises EntityExistsException,
        // either now or at flush.
        commonDao.getEntityManager().persist(vo);
    }
    //endregion

    //region DELETE

    /**
     * 删除实体
     */
    @Transactional
    protected void delete(T entity) {
        // remove needs a managed entity; JPA rejects a detached one with IllegalArgumentException,
        // so load it in the same transaction first.
        commonDao.getEntityManager().remove(entity);
    }

    /**
     * 根据 id 删除实体
     *
     * @param id id可为主键或联合主键
     */
    @Transactional
    protected T deleteById(ID id) {
        // Removal and the returned value are decided by commonDao.deleteById for this entity
        // class.
        return commonDao.deleteById(getEntityClass(), id);
    }
    //endregion

    //region UPDATE

    /**
     * 根据属性名称进行更新
     *
     * @param vo         目标值
     * @param entity     原始值
     * @param properties 要更新的属性
     */
    @Transactional
    protected void updateInclude(Object vo, T entity, String properties, boolean ignoreNull) {
        commonDao.updateInclude(vo, entity, properties, ignoreNull);
    }

    /**
     * 拷贝 vo 中所有属性到 entity,用于更新操作
     *
     * @param vo         目标值
     * @param entity     原始值
     * @param ignoreNull 是否忽略空值设置,true的情况下vo中的空值会被忽略(保留旧值)
     */
    @Transactional
    protected void updateAll(Object vo, T entity, boolean ignoreNull) {
        commonDao.updateAll(vo, entity, ignoreNull);
    }
    //endregion

    //region getter/setter

    public Class<T> getEntityClass() {
        return entityClass;
    }
    //endregion
}
