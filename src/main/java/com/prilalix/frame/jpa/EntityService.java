package com.prilalix.frame.jpa;

import com.prilalix.frame.core.FrameException;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.jpa.entity.IdEntity;

import java.io.Serializable;
import java.util.List;

import javax.persistence.TypedQuery;
import javax.validation.constraints.NotNull;

import org.hibernate.query.NativeQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.GenericTypeResolver;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.lang.Nullable;
import org.springframework.transaction.annotation.Transactional;

/**
 * Base for per-entity services; subclasses bind T and ID, and all queries go through the shared
 * CommonDao with the resolved entity class.
 */
public abstract class EntityService<T extends IdEntity<ID>, ID extends Serializable> {
    /**
     * Created with getClass(), so log output carries the concrete subclass name.
     */
    protected Logger log = LoggerFactory.getLogger(getClass());
    private Class<T> entityClass;
    @Autowired
    protected CommonDao commonDao;

    /**
     * Reads T from the subclass declaration, e.g. UserService extends EntityService<User, Long>
     * gives User.class.
     */
    @SuppressWarnings("unchecked")
    public EntityService() {
        try {
            // A raw subclass, or one whose T is still a type variable, gives no usable argument;
            // that failure is wrapped below so it shows up when the bean is built.
            this.entityClass = (Class<T>) GenericTypeResolver.resolveTypeArguments(getClass(), EntityService.class)[0];
        } catch (Exception e) {
            String msg = String.format("获取[%s] 继承 [%s<T,ID>]的第1个泛型参数<T>的实际类型失败:%s", getClass().getSimpleName(), EntityService.class.getSimpleName(), e.getMessage());
            // Failing here stops the service from being created at all, instead of failing later
            // on the first query with no entity class.
            throw FrameException.of(msg, e);
        }
    }

    /**
     * 根据id获取对应的唯一一个实体
     *
     * @param id 唯一id
     * @return 对应id的唯一实体, 没有则返回null
     */
    @Nullable
    public T get(ID id) {
        return commonDao.get(getEntityClass(), id);
    }


    /**
     * 根据id读取对应的唯一一个实体, 若不存在则抛出业务异常(sys.entity.notExists)
     *
     * @param id 唯一id
     * @return 若存在返回对应实体, 若不存在则抛出业务异常(sys.entity.notExists)
     */
    @NotNull
    public T read(ID id) {
        // A null id is rejected before find, which does not accept a null key, and reported with
        // the same code as a missing entity.
        if (id == null) {
            Bizs.throwMsg("sys.entity.notExists", getEntityClass().getSimpleName() + "#" + id);
        }
        // Goes straight to the EntityManager, so a row already loaded in this persistence context
        // is returned without another query.
        T entity = commonDao.getEntityManager().find(getEntityClass(), id);
        if (entity == null) {
            Bizs.throwMsg("sys.entity.notExists", getEntityClass().getSimpleName() + "#" + id);
        }
        return entity;
    }

    /**
     * 根据id读取对应的唯一一个实体, 若不存在则直接返回code消息, 相当于Bizs.assertNotNull
     *
     * @param id 唯一id
     * @param code 异常时返回code
     * @param args 异常时消息参数
     * @return 若存在返回对应实体, 若不存在则抛出code对应的业务异常
     */
    @NotNull
    public T read(ID id, String code, Object... args) {
        // The caller's code is used for a null id too, so both a null id and a missing row raise
        // the same error.
        if (id == null) {
            log.info(String.format("实体[%s]id为null", getEntityClass().getSimpleName()));
            Bizs.throwMsg(code, args);
        }
        T entity = commonDao.getEntityManager().find(getEntityClass(), id);
        // Returns the entity when present, otherwise raises the given code with args.
        return Bizs.assertNotNull(entity, code, args);
    }

    /**
     * 根据jpql查找对应的唯一一个对象, 不存在返回null
     *
     * @param jpql   jpql语句
     * @param params jpql对应的参数, 需要和jpql的?下标对应
     * @return 存在返回此实体对象, 不存在返回null, 注意: 返回的多个实体只会返回第1个, 其他自动忽略
     */
    @Nullable
    public T getByJpql(String jpql, Object... params) {
        return commonDao.getByJpql(getEntityClass(), jpql, params);
    }

    /**
     * <p>根据字段名和对应的值查找出唯一的一个实体对象, 多余一个会返回第一个。</p>
     * <p>使用示例:
     * dao.getByFields("username,age", "tom", 18);
     * <p> 即: where user.username = tom and user.age = 18;</p>
     *
     * @param fieldNames 字段名(不能有空格), 多个用逗号分隔
     * @param values     对应字段名的值, 顺序对应
     * @return 实体或者null
     */
    @Nullable
    public T getByFields(String fieldNames, Object... values) {
        return commonDao.getByProperties(getEntityClass(), fieldNames, values);
    }

    /**
     * <p> 根据字段名和对应的值查找出分页后的实体对象List</p>
     * <p>使用示例:  userService.findByFields("username,age", 1, 10, "tom", 18);</p>
     * <p>orderBy通过字段名指定, 默认升序; 多个字段名用,号隔开(不能指定字段的类型)</p>
     *
     * @param fieldNames 字段名(不能有空格), 多个用逗号分隔
     * @param pageNo     开始页
     * @param pageSize   每页大小
     * @param values     对应字段名的值
     * @return 一个list
     */
    @NotNull
    public List<T> findByFields(String fieldNames, int pageNo, int pageSize, Object... values) {
        return commonDao.findByProperties(getEntityClass(), fieldNames, pageNo, pageSize, values);
    }

    /**
     * <p>根据jpql查找实体对象分页List</p>
     * <p>使用示例: userService.findByJpql("from User where username like ?1 order by age desc", 1, 10, "%tom%");</p>
     *
     * @param jpql     jpl语句
     * @param pageNo   开始页
     * @param pageSize 每页大小
     * @param params   jpql参数: 需要和?的顺序对应
     * @return 一个list
     */
    @NotNull
    public List<T> findByJpql(String jpql, int pageNo, int pageSize, Object... params) {
        return commonDao.findByJpql(getEntityClass(), jpql, pageNo, pageSize, params);
    }

    /**
     * 根据jpql查找数量, 注意是否带上了group by, 带了大部分情况下总数应该是group by的数量
     *
     * @param jpql  jpql
     * @param params jpql参数
     * @return
     */
    public long countByJpql(String jpql, Object... params) {
        return commonDao.countByJpql(jpql, params);
    }

    /**
     * 根据jpql查找实体对象分页Page
     *
     * @param jpql     jpl语句
     * @param pageable
     * @param params   jpql参数: 需要和?的顺序对应
     * @return 一个Page
     */
    public Page<T> findByJpql(String jpql, Pageable pageable, Object... params) {
        return commonDao.findByJpql(getEntityClass(), jpql, pageable, params);
    }

    /**
     * 保存实体对象
     *
     * @param vo
     */
    @Transactional
    protected void save(T vo) {
        // persist makes the object managed; its state is written on flush or commit, not here.
        commonDao.getEntityManager().persist(vo);
    }

    /**
     * 删除实体对象
     *
     * @param entity
     */
    @Transactional
    protected void delete(T entity) {
        // remove needs a managed instance, so an object detached from this persistence context
        // must be loaded again first.
        commonDao.getEntityManager().remove(entity);
    }

    /**
     * 根据id删除实体对象, 不存在返回null, 存在返回被该删除的对象
     *
     * @param id
     * @return
     */
    @NotNull
    @Transactional
    protected T deleteById(ID id) {
        return commonDao.deleteById(getEntityClass(), id);
    }

    /**
     * 根据vo的属性更新实体对象指定字段并返回实体本身
     *
     * @param vo         如果vo对象中的属性和entity的对应, 则会更新该属性
     * @param properties 需要更新的vo属性, 通过,号分隔, 如: username,age,password
     * @return
     * @throws BizException sys.entity.notExists 对应的实体不存在,
     * @throws BizException sys.params.invalid vo没有对应的信息, 没有指定字段或指定字段中vo不存在
     */
    @NotNull
    @Transactional
    protected T updateInclude(T vo, String properties) {
        return commonDao.updateInclude(getEntityClass(), vo, properties);
    }

    /**
     * 根据vo的属性更新已存在的实体对象指定字段
     *
     * @param vo         如果vo对象中的属性和entity的对应, 则会更新该属性
     * @param properties 需要更新的vo属性, 通过,号分隔, 如: username,age,password
     * @throws BizException sys.params.invalid vo没有对应的信息, 没有指定字段或指定字段中vo不存在
     */
    @Transactional
    protected void updateInclude(Object vo, T entity, String properties) {
        commonDao.updateInclude(vo, entity, properties);
    }

    protected <R> TypedQuery<R> createQuery(Class<R> clazz, String jpql, Object... params) {
        return commonDao.createQuery(clazz, jpql, params);
    }

    protected <R> NativeQuery<R> createNativeQuery(Class<R> clazz, String sql, Object... params) {
        return commonDao.createNativeQuery(clazz, sql, params);
    }

    /**
     * Set once in the constructor and never changed afterwards.
     */
    public Class<T> getEntityClass() {
        return this.entityClass;
    }
}
