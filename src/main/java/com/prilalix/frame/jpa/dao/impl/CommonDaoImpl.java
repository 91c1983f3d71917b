/*
 * Implements CommonDao over the container-injected EntityManager. Single-row and property lookups
 * delegate to the 1-based findByJpql, and findByJpql goes to createQuery, which binds positional
 * parameters on the Hibernate Session. The Pageable variant counts first and converts Pageable's
 * 0-based page number. Writes use persist and remove directly. The update methods only copy
 * properties; on a managed entity, JPA dirty checking writes the changes at flush.
 */
package com.prilalix.frame.jpa.dao.impl;

import com.prilalix.frame.core.utils.BeanPropertyUtils;
import com.prilalix.frame.jpa.dao.CommonDao;
import com.prilalix.frame.jpa.entity.IdEntity;
import com.prilalix.frame.jpa.utils.SqlBuilder;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.hibernate.Session;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 通用持久层实现
 */
@Repository
public class CommonDaoImpl implements CommonDao {
    /**
     * Spring injects a shared EntityManager proxy that binds to the current transaction.
     */
    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public <T extends IdEntity<ID>, ID extends Serializable> Optional<T> get(Class<T> clazz, ID id) {
        // An absent row yields an empty Optional instead of an exception.
        return Optional.ofNullable(this.getEntityManager().find(clazz, id));
    }

    @Override
    public <T extends IdEntity<ID>, ID extends Serializable> T read(Class<T> clazz, ID id) {
        // The null id is checked first, so callers get EntityNotFoundException instead of the
        // IllegalArgumentException that find raises on a null key.
        if (id == null) {
            throw new EntityNotFoundException(String.format("实体id不正确:%s#%s", clazz.getSimpleName(), null));
        }
        T entity = this.getEntityManager().find(clazz, id);
        if (entity == null) {
            throw new EntityNotFoundException(String.format("实体不存在:%s#%s", clazz.getSimpleName(), id));
        }
        return entity;
    }

    @Override
    public <T extends IdEntity<ID>, ID extends Serializable> Optional<T> getByJpql(Class<T> clazz, String jpql, Object... params) {
        // Fetches only page 1 of size 1, so at most one row is read. Any ordering in the JPQL
        // decides which row that is.
        List<T> list = findByJpql(clazz, jpql, 1, 1, params);
        return list.isEmpty() ? Optional.empty() : Optional.ofNullable(list.get(0));
    }

    @Override
    public <T extends IdEntity<ID>, ID extends Serializable> Optional<T> getByProperties(Class<T> clazz, String properties, Object... values) {
        List<T> list = findByProperties(clazz, properties, 1, 1, values);
        return list.isEmpty() ? Optional.empty() : Optional.ofNullable(list.get(0));
    }

    @Override
    public <T extends IdEntity<ID>, ID extends Serializable> List<T> findByProperties(Class<T> clazz, String properties, int pageNo, int pageSize, Object... values) {
        SqlBuilder builder = new SqlBuilder(clazz);
        // For properties "name, age" with values ("a", null), this adds " AND name=?" bound to "a"
        // and " AND age IS NULL". A null value adds no parameter, so the remaining values stay in
        // placeholder order. values needs at least one entry per field.
        String[] fields = properties.split(",");
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i].trim();
            if (values[i] != null) {
                builder.add(" AND " + field + "=?", values[i]);
            } else {
                builder.add(" AND " + field + " IS NULL");
            }
        }
        return findByJpql(clazz, builder.getJpql(), pageNo, pageSize, builder.getParams());
    }

    @Override
    public <T extends IdEntity<ID>, ID extends Serializable> List<T> findByJpql(Class<T> clazz, String jpql, int pageNo, int pageSize, Object... params) {
        TypedQuery<T> query = createQuery(clazz, jpql, params);
        // pageNo is 1-based here: page 3 of size 10 starts at row 20.
        query.setFirstResult((pageNo - 1) * pageSize);
        query.setMaxResults(pageSize);
        return query.getResultList();
    }

    @Override
    public long countByJpql(String jpql, Object... params) {
        // Takes the text from FROM up to the last ORDER BY and prefixes SELECT COUNT(*). Without
        // FROM, the whole JPQL follows the prefix.
        int start = jpql.indexOf("FROM");
        start = start == -1 ? 0 : start;
        int end = jpql.lastIndexOf("ORDER BY");
        end = end == -1 ? jpql.length() : end;
        String countJpql = "SELECT COUNT(*) " + jpql.substring(start, end);
        TypedQuery<Long> query = createQuery(Long.class, countJpql, params);
        List<Long> list = query.getResultList();
        // An empty result counts as zero.
        return list.isEmpty() ? 0L : list.get(0);
    }

    @Override
    public <T extends IdEntity<ID>, ID extends Serializable> Page<T> findByJpql(Class<T> clazz, String jpql, Pageable pageable, Object... params) {
        long number = countByJpql(jpql, params);
        // Skips the select when the 0-based offset is at or past the total. For example, page 1 of
        // size 10 with 8 rows returns an empty page with total 8.
        if (pageable.getPageNumber() * pageable.getPageSize() >= number) {
            return new PageImpl<>(Collections.emptyList(), pageable, number);
        }
        // Adds one to convert Pageable's 0-based page to this class's 1-based pageNo.
        List<T> list = findByJpql(clazz, jpql, pageable.getPageNumber() + 1, pageable.getPageSize(), params);
        return new PageImpl<>(list, pageable, number);
    }

    @Override
    public <T extends IdEntity<ID>, ID extends Serializable> void save(T vo) {
        getEntityManager().persist(vo);
    }

    @Override
    public <T extends IdEntity<ID>, ID extends Serializable> void delete(T entity) {
        getEntityManager().remove(entity);
    }

    @Override
    public <T extends IdEntity<ID>, ID extends Serializable> T deleteById(Class<T> clazz, ID id) {
        // getReference may return an uninitialized proxy. If the row does not exist,
        // EntityNotFoundException surfaces when remove or the caller touches its state.
        T entity = getEntityManager().getReference(clazz, id);
        getEntityManager().remove(entity);
        return entity;
    }

    @Override
    public <T extends IdEntity<ID>, ID extends Serializable> void updateInclude(Object vo, T entity, String properties, boolean ignoreNull) {
        // Only changes fields in memory; nothing is flushed here.
        BeanPropertyUtils.copyProperties(vo, entity, properties, ignoreNull);
    }

    @Override
    public <T extends IdEntity<ID>, ID extends Serializable> void updateAll(Object vo, T entity, boolean ignoreNull) {
        BeanPropertyUtils.copyAllProperties(vo, entity, ignoreNull);
    }

    @Override
    public <R> TypedQuery<R> createQuery(Class<R> clazz, String jpql, Object... params) {
        Query<R> query = getEntityManager().unwrap(Session.class).createQuery(jpql, clazz);
        for (int i = 0; i < params.length; i++) {
            query.setParameter(i, params[i]);
        }
        return query;
    }

    @Override
    public <R> NativeQuery<R> createNativeQuery(Class<R> clazz, String sql, Object... params) {
        // clazz is passed as the result entity class, and params bind by position as in
        // createQuery.
        NativeQuery<R> nativeQuery = getEntityManager().unwrap(Session.class).createNativeQuery(sql, clazz);
        for (int i = 0; i < params.length; i++) {
            nativeQuery.setParameter(i, params[i]);
        }
        return nativeQuery;
    }

    @Override
    public EntityManager getEntityManager() {
        return entityManager;
    }
}
