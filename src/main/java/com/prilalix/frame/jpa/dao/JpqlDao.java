/*
 * Default query methods for Spring Data repositories driven by a SqlBuilder's JPQL and positional
 * parameters. Queries run through the Hibernate Session of DaoUtils' EntityManager, and the entity
 * class comes from BaseDao.getEntityClass. findPage runs count first and only runs the paged
 * select when the requested offset falls within the total.
 */
package com.prilalix.frame.jpa.dao;

import com.prilalix.frame.jpa.entity.IdEntity;
import com.prilalix.frame.jpa.utils.DaoUtils;
import com.prilalix.frame.jpa.utils.SqlBuilder;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

public interface JpqlDao<T extends IdEntity<ID>, ID extends Serializable> extends BaseDao<T, ID> {

    default EntityManager getEntityManager() {
        return DaoUtils.getEntityManager();
    }


    /**
     * The order of params must match the positional placeholders in the JPQL, since element i is
     * bound to position i.
     */
    default <R> TypedQuery<R> createQuery(Class<R> clazz, String jpql, Object... params) {
        Query<R> query = getEntityManager().unwrap(Session.class).createQuery(jpql, clazz);
        for (int i = 0; i < params.length; i++) {
            query.setParameter(i, params[i]);
        }
        return query;
    }

    default Long count(SqlBuilder sqlBuilder) {
        String jpql = sqlBuilder.getJpql();
        // Keeps the clause from FROM up to the last ORDER BY, because ordering is irrelevant to a
        // count. For example, "FROM User u WHERE u.age>? ORDER BY u.id" becomes "SELECT COUNT(*)
        // FROM User u WHERE u.age>? ".
        int start = jpql.indexOf("FROM ");
        start = start == -1 ? jpql.indexOf("from ") : start;
        // With no FROM found, the whole JPQL is appended after SELECT COUNT(*).
        start = start == -1 ? 0 : start;
        int end = jpql.lastIndexOf("ORDER BY");
        end = end == -1 ? jpql.lastIndexOf(" order by") : end;
        end = end == -1 ? jpql.length() : end;
        String countJpql = "SELECT COUNT(*) " + jpql.substring(start, end);
        TypedQuery<Long> query = createQuery(Long.class, countJpql, sqlBuilder.getParams());
        List<Long> list = query.getResultList();
        return list.isEmpty() ? 0L : list.get(0);
    }

    default List<T> findAll(SqlBuilder sqlBuilder) {
        Class<T> clazz = getEntityClass();
        String jpql = sqlBuilder.getJpql();
        return createQuery(clazz, jpql, sqlBuilder.getParams()).getResultList();
    }

    default List<T> find(SqlBuilder sqlBuilder, Pageable pageable) {
        Class<T> clazz = getEntityClass();
        String jpql = sqlBuilder.getJpql();
        TypedQuery<T> query = createQuery(clazz, jpql, sqlBuilder.getParams());
        query.setMaxResults(pageable.getPageSize());
        // Pageable is zero-based: page 2 of size 10 starts at row 20.
        query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
        return query.getResultList();
    }

    default Page<T> findPage(SqlBuilder sqlBuilder, Pageable pageable) {
        long number = count(sqlBuilder);
        // With 15 rows, page 2 of size 10 gives offset 20, which is at least 15, so an empty page
        // carrying the total is returned without running the select.
        if (pageable.getPageNumber() * pageable.getPageSize() >= number) {
            return new PageImpl<>(Collections.emptyList(), pageable, number);
        }
        List<T> list = find(sqlBuilder, pageable);
        return new PageImpl<>(list, pageable, number);
    }
}
