/*
 * Spring Data JPA repository for Role entities keyed by String id, with lookup by exact code and
 * search by name substring.
 */
package com.prilalix.frame.shiro.dao;

import com.prilalix.frame.shiro.entity.Role;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.lang.Nullable;

public interface RoleRepository extends JpaRepository<Role, String> {
    @Nullable
    Role getByCode(String code);

    @Nullable
    List<Role> findByNameContains(String name);
}
