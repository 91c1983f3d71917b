package com.prilalix.frame.shiro.dao;

import com.prilalix.frame.shiro.entity.User;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.web.SortDefault;
import org.springframework.lang.Nullable;

/**
 * User lookups by each login identity; every single-user getter returns null when nothing matches.
 */
public interface UserRepository extends JpaRepository<User, String> {
    /**
     * Pages without a given sort are ordered newest first by createTime.
     */
    Page<User> findByNicknameContains(String nickname, @SortDefault(sort = "createTime", direction = Sort.Direction.DESC) Pageable pageable);

    @Nullable
    User getByTel(String tel);

    @Nullable
    User getByUsername(String username);

    @Nullable
    User getByOpenId(String openId);

    @Nullable
    User getByUnionId(String unionId);

    @Nullable
    User getByCpUserId(String cpUserId);

    @Nullable
    User getByMaOpenId(String maOpenId);
}
