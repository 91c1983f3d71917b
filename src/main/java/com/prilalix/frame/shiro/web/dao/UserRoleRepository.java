/*
 * Spring Data repository for UserRole link rows with String ids, adding no queries.
 */
package com.prilalix.frame.shiro.web.dao;

import com.prilalix.frame.shiro.web.entity.UserRole;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserRoleRepository extends JpaRepository<UserRole, String> {}
