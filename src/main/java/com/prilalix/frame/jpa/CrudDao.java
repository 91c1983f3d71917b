package com.prilalix.frame.jpa;

import com.prilalix.frame.jpa.entity.IdEntity;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * spring data dao, 继承此不影响此接口以下的提供的方法
 */
@NoRepositoryBean
public interface CrudDao<T extends IdEntity<ID>, ID extends Serializable> extends JpaRepository<T, ID> {
}
