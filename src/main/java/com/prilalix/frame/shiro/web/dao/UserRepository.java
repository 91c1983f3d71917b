package com.prilalix.frame.shiro.web.dao;

import com.prilalix.frame.shiro.web.entity.User;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.lang.Nullable;

/**
 * Each finder returns null on no match; tel, username, openId, cpUserId and maOpenId are unique
 * columns, so those finders match at most one row.
 */
public interface UserRepository extends JpaRepository<User, String> {

    @Nullable
    User getByTel(String tel);

    @Nullable
    User getByUsername(String username);

    @Nullable
    User getByOpenId(String openId);

    /**
     * unionId is not a unique column, so more than one user can share one; the first is returned.
     */
    @Nullable
    User getFirstByUnionId(String unionId);

    @Nullable
    User getByCpUserId(String cpUserId);

    @Nullable
    User getByMaOpenId(String maOpenId);
}
