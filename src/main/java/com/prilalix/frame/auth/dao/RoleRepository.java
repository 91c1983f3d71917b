/*
 * Spring Data JPA repository for Role keyed by a String id, with derived lookups by code and by
 * name substring.
 */
package com.prilalix.frame.auth.dao;

import com.prilalix.frame.auth.entity.Role;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.lang.Nullable;

public interface RoleRepository extends JpaRepository<Role, String> {
    @Nullable
    Role getByCode(String code);

    @Nullable
    List<Role> findByNameContains(String name);
}
