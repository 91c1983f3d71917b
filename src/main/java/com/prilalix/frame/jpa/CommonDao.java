package com.prilalix.frame.jpa;

import com.prilalix.frame.jpa.entity.IdEntity;

import java.io.Serializable;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.validation.constraints.NotNull;

import org.hibernate.query.NativeQuery;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.lang.Nullable;
import org.springframework.transaction.annotation.Transactional;

/**
 * Shared data access for any IdEntity type; the entity class is passed on every call instead of
 * being bound per instance, so one bean can serve all entity services.
 */
public interface CommonDao {
    /**
     * Exposed so callers can use the persistence context directly, as EntityService does for find,
     * persist and remove.
     */
    EntityManager getEntityManager();

    /**
     * 根据id获取对应的唯一实体
     *
     * @param entityType 实体类型
     * @param id         实体id
     * @param <T>        实体类型
     * @param <ID>       实体id类型
     * @return 实体, 找不到返回null
     */
    @Nullable
    <T extends IdEntity<ID>, ID extends Serializable> T get(Class<T> entityType, ID id);

    /**
     * 根据id获取对应的唯一实体
     *
     * @param entityType 实体类型
     * @param id         实体id
     * @param <T>        实体类型
     * @param <ID>       实体id类型
     * @return 实体
     * @throws BizException 如果获取不到返回实体的id不存在
     */
    @NotNull
    <T extends IdEntity<ID>, ID extends Serializable> T read(Class<T> entityType, ID id);

    /**
     * 根据jpql获取唯一的一个实体对象, 多余一个会返回第一个。
     *
     * @param entityType 实体类型
     * @param jpql       jpql
     * @param params     jpql参数
     * @param <T>        实体类型
     * @return 实体, 找不到返回null
     */
    @Nullable
    <T extends IdEntity<ID>, ID extends Serializable> T getByJpql(Class<T> entityType, String jpql, Object... params);

    /**
     * 根据字段名和对应的值查找出唯一的一个实体对象, 多余一个会返回第一个。
     * <p>
     * 使用示例: dao.getByProperties(User.class, "username,age", "tom", 18);
     * </p>
     * <p>
     * 即: where username = tom and age = 18
     * </p>
     *
     * @param entityType 实体类型
     * @param fieldNames 字段名
     * @param values     对应字段名的值
     * @param <T>        实体类型
     * @return 实体, 找不到返回null
     */
    @Nullable
    <T extends IdEntity<ID>, ID extends Serializable> T getByProperties(Class<T> entityType, String fieldNames,
                                                                        Object... values);

    /**
     * 根据字段名和对应的值查找出分页后的实体对象List
     * <p>
     * 使用示例: dao.findByProperties(User.class, "username,age", 1, 10, "tom", 18);
     * </p>
     * <p>
     * orderBy通过字段名指定, 默认升序; 多个字段名用,号隔开(不能指定字段的类型)
     * </p>
     *
     * @param entityType 实体类型
     * @param fieldNames 字段名
     * @param pageNo     开始页
     * @param pageSize   每页大小
     * @param values     对应字段名的值
     * @param <T>        实体类型
     * @return 一个list
     */
    @NotNull
    <T extends IdEntity<ID>, ID extends Serializable> List<T> findByProperties(Class<T> entityType, String fieldNames, int pageNo,
                                                                               int pageSize, Object... values);

    /**
     * 根据jpql查找实体对象分页List
     * <p>
     * jpql中的排序通过order by 字段名 desc/asc 指定,如果没有,默认升序。 若是投影查询, 只能使用下标
     * </p>
     * <p>
     * 使用示例1: commonDao.findByJpql(User.class,"from User where username like ?1 order by age desc", 1, 10,
     * "%tom%");
     * </p>
     * <p>
     * 使用示例2: commonDao.findByJpql(Object.class,"select id,name,status,createTime from User where username like
     * ?1 order by age desc", 1, 10, "%tom%");
     * </p>
     *
     * @param entityType 实体类型
     * @param jpql       jpl语句
     * @param pageNo     开始页
     * @param pageSize   每页大小
     * @param params     jpql参数: 需要和?的顺序对应
     * @param <T>        实体类型
     * @return 一个list
     */
    @NotNull
    <T extends IdEntity<ID>, ID extends Serializable> List<T> findByJpql(Class<T> entityType, String jpql, int pageNo,
                                                                         int pageSize, Object... params);

    /**
     * 根据jpql查找数量, 注意是否带上了group by, 带了大部分情况下总数应该是group by的数量
     *
     * @param jpql        jpql
     * @param queryParams jpql参数
     * @return
     */
    long countByJpql(String jpql, Object... queryParams);

    /**
     * 根据jpql查找实体对象分页Page
     * <p>
     * jpql中的排序通过order by 字段名 desc/asc 指定,如果没有,默认升序。 若是投影查询, 只能使用下标
     * </p>
     *
     * @param entityType 实体类型
     * @param jpql       jpl语句
     * @param pageable
     * @param params     jpql参数: 需要和?的顺序对应
     * @param <T>        实体类型
     * @return 一个Page
     */
    @NotNull
    <T extends IdEntity<ID>, ID extends Serializable> Page<T> findByJpql(Class<T> entityType, String jpql,
                                                                         Pageable pageable, Object... params);

    /**
     * 保存实体对象
     *
     * @param entity
     * @param <T>
     */
    @Transactional
    <T extends IdEntity<ID>, ID extends Serializable> void save(T entity);

    /**
     * 删除实体对象
     *
     * @param entity
     * @param <T>
     */
    @Transactional
    <T extends IdEntity<ID>, ID extends Serializable> void delete(T entity);

    /**
     * 根据id删除实体对象, 不存在返回null, 存在返回被该删除的对象
     *
     * @param entityType
     * @param id
     * @param <T>
     * @return
     */
    @NotNull
    @Transactional
    <T extends IdEntity<ID>, ID extends Serializable> T deleteById(Class<T> entityType, ID id);

    /**
     * 根据vo的属性更新实体对象指定字段并返回实体本身
     *
     * @param vo         如果vo对象中的属性和entity的对应, 则会更新该属性
     * @param properties 需要更新的vo属性, 通过,号分隔, 如: username,age,password
     * @param <T>
     * @return
     * @throws BizException sys.entity.notExists 对应的实体不存在,
     * @throws BizException sys.params.invalid vo没有对应的信息, 没有指定字段或指定字段中vo不存在
     */
    @NotNull
    @Transactional
    <T extends IdEntity<ID>, ID extends Serializable> T updateInclude(Class<T> entityType, T vo, String properties);

    /**
     * 根据vo的属性更新已存在的实体对象指定字段
     *
     * @param vo         如果vo对象中的属性和entity的对应, 则会更新该属性
     * @param properties 需要更新的vo属性, 通过,号分隔, 如: username,age,password
     * @throws BizException sys.params.invalid vo没有对应的信息, 没有指定字段或指定字段中vo不存在
     */
    @Transactional
    <T extends IdEntity<ID>, ID extends Serializable> void updateInclude(Object vo, T entity, String properties);

    /**
     * Builds a query bound to the given parameters without running it, leaving paging and
     * execution to the caller; the result type R need not be an entity.
     */
    @NotNull
    <R> TypedQuery<R> createQuery(Class<R> clazz, String jpql, Object... params);

    /**
     * Returns a Hibernate native query, so a caller using this is tied to Hibernate rather than
     * plain JPA.
     */
    @NotNull
    <R> NativeQuery<R> createNativeQuery(Class<R> clazz, String sql, Object... params);
}
