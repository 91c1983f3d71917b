package com.prilalix.frame.auth.dao;

import com.prilalix.frame.auth.entity.User;
import com.prilalix.frame.jpa.annotation.DefaultDesc;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.lang.Nullable;

/**
 * Every getBy lookup returns null when no row matches. tel, username, openId, cpUserId and
 * maOpenId are unique columns.
 */
public interface UserRepository extends JpaRepository<User, String> {
    /**
     * When the caller gives no sort, results default to the newest first by createTime.
     */
    @DefaultDesc("createTime")
    Page<User> findByNicknameContains(String nicknameContains, Pageable pageable);

    /**
     * 根据手机获取
     *
     * @param tel tel
     * @return re
     */
    @Nullable User getByTel(String tel);

    /**
     * 根据用户名获取
     *
     * @param username username
     * @return re
     */
    @Nullable User getByUsername(String username);

    /**
     * 根据openId获取
     *
     * @param openId openId
     * @return re
     */
    @Nullable User getByOpenId(String openId);

    /**
     * unionId is not a unique column, so more than one user can share the same value; the first
     * of them is returned.
     */
    @Nullable User getFirstByUnionId(String unionId);

    @Nullable User getByCpUserId(String cpUserId);

    @Nullable User getByMaOpenId(String maOpenId);
}
