/*
 * Spring Data repository for Role with String ids; getByCode returns null when no role matches.
 */
package com.prilalix.frame.shiro.web.dao;

import com.prilalix.frame.shiro.web.entity.Role;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.lang.Nullable;

public interface RoleRepository extends JpaRepository<Role, String> {

    @Nullable
    Role getByCode(String code);
}
