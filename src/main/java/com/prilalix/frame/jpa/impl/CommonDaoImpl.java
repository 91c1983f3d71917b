/*
 * Spring repository that implements CommonDao on top of the container-managed EntityManager.
 * Single-row lookups, property-based lookups and paged Page queries all go through findByJpql.
 * findByJpql in turn goes through createQuery, which binds the parameters to positions 0, 1, 2 in
 * order, so the JPQL uses ?0, ?1 and so on. Paged queries first run countByJpql, a count query
 * derived from the same JPQL. Update helpers copy the named properties onto a managed entity and
 * leave writing to the persistence context.
 */
package com.prilalix.frame.jpa.impl;

import com.prilalix.frame.core.SqlBuilder;
import com.prilalix.frame.core.utils.BeanPropertyUtils;
import com.prilalix.frame.jpa.CommonDao;
import com.prilalix.frame.jpa.entity.IdEntity;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.hibernate.Session;
import org.hibernate.query.NativeQuery;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@SuppressWarnings("unchecked")
@Repository
public class CommonDaoImpl implements CommonDao {

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public <T extends IdEntity<ID>, ID extends Serializable> T get(final Class<T> clazz, final ID id) {
        // Returns null when no row has this id.
        return getEntityManager().find(clazz, id);
    }

    @Override
    public <T extends IdEntity<ID>, ID extends Serializable> T read(final Class<T> clazz, final ID id) {
        // The null id is rejected here, before find is called, and reported as
        // EntityNotFoundException like a missing row.
        if (id == null) {
            throw new EntityNotFoundException(String.format("实体id不正确:%s#%s", clazz.getSimpleName(), null));
        }

        final T entity = getEntityManager().find(clazz, id);
        if (entity == null) {
            throw new EntityNotFoundException(String.format("实体不存在:%s#%s", clazz.getSimpleName(), id));
        }

        return entity;
    }

    @Override
    public <T extends IdEntity<ID>, ID extends Serializable> T getByJpql(
            final Class<T> clazz,
            final String jpql,
            final Object... params
    ) {
        // Page 1 with size 1 gives the first row, or null when nothing matches.
        final var list = this.findByJpql(clazz, jpql, 1, 1, params);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public <T extends IdEntity<ID>, ID extends Serializable> T getByProperties(
            final Class<T> clazz,
            final String properties,
            final Object... values
    ) {
        final List<T> list = findByProperties(clazz, properties, 1, 1, values);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public <T extends IdEntity<ID>, ID extends Serializable> List<T> findByProperties(
            final Class<T> clazz,
            final String properties,
            final int pageNo,
            final int pageSize,
            final Object... values
    ) {
        final var builder = new SqlBuilder(clazz);
        // Each comma-separated name pairs with the value at the same index, so values needs at
        // least as many entries. For "name, age" with ("a", null) the fragments are " AND name=?"
        // with parameter "a", then " AND age IS NULL" with no parameter.
        final var fields = properties.split(",");
        for (int i = 0; i < fields.length; i++) {
            final var field = fields[i].trim();
            if (values[i] != null) {
                builder.addSql(" AND " + field + "=?", values[i]);
            } else {
                builder.addSql(" AND " + field + " IS NULL");
            }
        }

        return findByJpql(clazz, builder.getJpql(), pageNo, pageSize, builder.getParams());
    }

    @Override
    public <T extends IdEntity<ID>, ID extends Serializable> List<T> findByJpql(
            final Class<T> clazz,
            final String jpql,
            final int pageNo,
            final int pageSize,
            final Object... params
    ) {
        final var query = createQuery(clazz, jpql, params);
        // pageNo is 1-based. For page 3 with size 10, rows start at offset 20.
        query.setFirstResult((pageNo - 1) * pageSize);
        query.setMaxResults(pageSize);

        return query.getResultList();
    }

    @Override
    public long countByJpql(final String jpql, final Object... params) {
        // Keeps the text from the first "FROM" up to the last "ORDER BY". For example, "SELECT e
        // FROM User e WHERE e.a=?0 ORDER BY e.id" becomes "SELECT COUNT(*) FROM User e WHERE
        // e.a=?0 ". The match is case-sensitive: when "FROM" is missing, the whole string is kept.
        int start = jpql.indexOf("FROM");
        start = start == -1 ? 0 : start;

        int end = jpql.lastIndexOf("ORDER BY");
        end = end == -1 ? jpql.length() : end;

        final var countJpql = "SELECT COUNT(*) " + jpql.substring(start, end);

        final var query = getEntityManager().createQuery(countJpql);
        for (int i = 0; i < params.length; i++) {
            query.setParameter(i, params[i]);
        }

        final var list = query.getResultList();
        // The count comes back as an Object, so it is read through its string form.
        return list.isEmpty() ? 0 : Long.parseLong(list.get(0).toString());
    }

    @Override
    public <T extends IdEntity<ID>, ID extends Serializable> Page<T> findByJpql(
            final Class<T> clazz,
            final String jpql,
            final Pageable pageable,
            final Object... params
    ) {
        final var number = countByJpql(jpql, params);

        // Pageable pages are 0-based. When the offset reaches the total, for example page 2 of
        // size 10 with 20 rows (20 >= 20), the data query is skipped and an empty page is
        // returned.
        if (pageable.getPageNumber() * pageable.getPageSize() >= number) {
            return new PageImpl<>(Collections.emptyList(), pageable, number);
        }

        // Adds 1 to convert to the 1-based page number that findByJpql expects.
        final var list = findByJpql(clazz, jpql, pageable.getPageNumber() + 1, pageable.getPageSize(), params);
        return new PageImpl<>(list, pageable, number);
    }

    @Override
    public <T extends IdEntity<ID>, ID extends Serializable> void save(final T vo) {
        getEntityManager().persist(vo);
    }

    @Override
    public <T extends IdEntity<ID>, ID extends Serializable> void delete(final T vo) {
        getEntityManager().remove(vo);
    }

    @Override
    public <T extends IdEntity<ID>, ID extends Serializable> T deleteById(final Class<T> clazz, final ID id) {
        // getReference may return a proxy without reading the row. A missing id can therefore
        // surface at this call or later, when the removal is flushed.
        final T entity = getEntityManager().getReference(clazz, id);
        getEntityManager().remove(entity);
        return entity;
    }

    @Override
    public <T extends IdEntity<ID>, ID extends Serializable> T updateInclude(
            final Class<T> clazz,
            final T vo,
            final String properties
    ) {
        // Copies the listed properties onto the managed instance, and the changes are written when
        // the persistence context flushes. Through IdEntity's DynamicUpdate, only the changed
        // columns are written.
        final T entity = getEntityManager().getReference(clazz, vo.getId());
        updateInclude(vo, entity, properties);
        return entity;
    }

    @Override
    public <T extends IdEntity<ID>, ID extends Serializable> void updateInclude(
            final Object vo,
            final T entity,
            final String properties
    ) {
        BeanPropertyUtils.copyProperties(vo, entity, properties);
    }

    @Override
    public <R> TypedQuery<R> createQuery(final Class<R> clazz, final String jpql, final Object... params) {
        // The query is built on the unwrapped Hibernate Session.
        final var query = getEntityManager().unwrap(Session.class).createQuery(jpql, clazz);

        for (int i = 0; i < params.length; i++) {
            query.setParameter(i, params[i]);
        }

        return query;
    }

    @Override
    public <R> NativeQuery<R> createNativeQuery(final Class<R> clazz, final String sql, final Object... params) {
        // Each result row of the native SQL is mapped to clazz.
        final var query = getEntityManager().unwrap(Session.class).createNativeQuery(sql, clazz);

        for (int i = 0; i < params.length; i++) {
            query.setParameter(i, params[i]);
        }

        return query;
    }

    @Override
    public EntityManager getEntityManager() {
        return entityManager;
    }

}
