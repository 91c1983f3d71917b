/*
 * Spring Data JPA repository for User keyed by String id. It offers single-user lookups by phone,
 * username and several external ids, each returning null when nothing matches, plus a paged
 * nickname search.
 */
package com.prilalix.frame.shiro.dao;

import com.prilalix.frame.jpa.annotation.DefaultDesc;
import com.prilalix.frame.shiro.entity.User;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.lang.Nullable;

public interface UserRepository extends JpaRepository<User, String> {
    @DefaultDesc("createTime")
    Page<User> findByNicknameContains(String nickname, Pageable pageable);

    /**
     * AuthBaseApi's phone login relies on this returning null for an unknown number.
     */
    @Nullable
    User getByTel(String tel);

    @Nullable
    User getByUsername(String username);

    @Nullable
    User getByOpenId(String openId);

    /**
     * unionId is not a unique column; when several users share one, the first is returned.
     */
    @Nullable
    User getFirstByUnionId(String unionId);

    @Nullable
    User getByCpUserId(String cpUserId);

    @Nullable
    User getByMaOpenId(String maOpenId);
}
