/*
 * Spring Data JPA repository for UserRole links between users and roles. It offers a derived
 * delete and a lookup of one link, plus a hand-built JPQL search that pages through users filtered
 * by role and nickname.
 */
package com.prilalix.frame.shiro.dao;

import com.prilalix.frame.jpa.utils.DaoUtils;
import com.prilalix.frame.jpa.utils.SqlBuilder;
import com.prilalix.frame.shiro.entity.Role;
import com.prilalix.frame.shiro.entity.User;
import com.prilalix.frame.shiro.entity.UserRole;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.lang.Nullable;

public interface UserRoleRepository extends JpaRepository<UserRole, String> {
    int deleteByUserIdAndRoleId(Long userId, Long roleId);

    @Nullable
    UserRole getByUserAndRole(User user, Role role);

    default Page<User> jpqlFindUser(@Nullable String userNickname, @Nullable Long roleId, Pageable pageable) {
        // DISTINCT keeps a user who matches through several UserRole rows from appearing more than
        // once per page. WHERE 1=1 lets each optional clause start with AND, whichever of them are
        // appended.
        SqlBuilder sqlBuilder = new SqlBuilder("SELECT DISTINCT it.user FROM UserRole it WHERE 1=1")
                .ifNice(" AND it.role.id=?", roleId)
                .ifNice(" AND it.user.nickname LIKE %?%", userNickname)
                .ifUnsorted(" ORDER BY it.user.createTime DESC", pageable.getSort());
        return DaoUtils.getCommonDao().findByJpql(User.class, sqlBuilder.getJpql(), pageable, sqlBuilder.getParams());
    }
}
