package com.prilalix.frame.jpa.dao;

import com.prilalix.frame.jpa.entity.IdEntity;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Dao的基本CRUD接口，同时提供JPQL查询方法
 */
@NoRepositoryBean
public interface CrudDao<T extends IdEntity<ID>, ID extends Serializable> extends JpaRepository<T, ID>, JpqlDao<T, ID> {
}
