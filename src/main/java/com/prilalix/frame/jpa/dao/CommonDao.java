/*
 * Contract for a general-purpose DAO that works on any IdEntity class passed per call. It covers
 * lookup by key, single-row and paged JPQL queries, queries on comma-separated property names,
 * counting, persist and remove, copying a value object's properties onto an entity, and building
 * JPQL and native queries with positional parameters. Only the write methods declare
 * @Transactional. Reads run in the caller's transaction, if there is one.
 */
package com.prilalix.frame.jpa.dao;

import com.prilalix.frame.jpa.entity.IdEntity;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.hibernate.query.NativeQuery;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.transaction.annotation.Transactional;

/**
 * 通用持久层接口
 */
public interface CommonDao {

    /**
     * Gives access to the underlying EntityManager for operations this interface does not cover.
     */
    EntityManager getEntityManager();

    <T extends IdEntity<ID>, ID extends Serializable> Optional<T> get(Class<T> clazz, ID id);

    <T extends IdEntity<ID>, ID extends Serializable> T read(Class<T> clazz, ID id);

    <T extends IdEntity<ID>, ID extends Serializable> Optional<T> getByJpql(Class<T> clazz, String jpql, Object... params);

    <T extends IdEntity<ID>, ID extends Serializable> Optional<T> getByProperties(Class<T> clazz, String properties, Object... values);

    <T extends IdEntity<ID>, ID extends Serializable> List<T> findByProperties(Class<T> clazz, String properties, int pageNo, int pageSize, Object... values);

    <T extends IdEntity<ID>, ID extends Serializable> List<T> findByJpql(Class<T> clazz, String jpql, int pageNo, int pageSize, Object... params);

    /**
     * Counts the rows a select JPQL would return, using the same positional params.
     */
    long countByJpql(String jpql, Object... params);

    <T extends IdEntity<ID>, ID extends Serializable> Page<T> findByJpql(Class<T> clazz, String jpql, Pageable pageable, Object... params);

    /**
     * Write methods are marked transactional so that persist and remove have a transaction to
     * join.
     */
    @Transactional
    <T extends IdEntity<ID>, ID extends Serializable> void save(T vo);

    @Transactional
    <T extends IdEntity<ID>, ID extends Serializable> void delete(T entity);

    @Transactional
    <T extends IdEntity<ID>, ID extends Serializable> T deleteById(Class<T> clazz, ID id);

    /**
     * Copies the named properties from vo onto entity; ignoreNull skips null source values.
     */
    @Transactional
    <T extends IdEntity<ID>, ID extends Serializable> void updateInclude(Object vo, T entity, String properties, boolean ignoreNull);

    @Transactional
    <T extends IdEntity<ID>, ID extends Serializable> void updateAll(Object vo, T entity, boolean ignoreNull);

    <R> TypedQuery<R> createQuery(Class<R> clazz, String jpql, Object... params);

    <R> NativeQuery<R> createNativeQuery(Class<R> clazz, String sql, Object... params);

}
