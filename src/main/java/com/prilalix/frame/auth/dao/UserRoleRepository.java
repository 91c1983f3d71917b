/*
 * Spring Data JPA repository for user–role links: derived deletes return the number of rows
 * removed, one lookup finds the link for a given user and role, and a JPQL query searches users.
 */
package com.prilalix.frame.auth.dao;

import com.prilalix.frame.auth.entity.Role;
import com.prilalix.frame.auth.entity.User;
import com.prilalix.frame.auth.entity.UserRole;
import com.prilalix.frame.jpa.utils.DaoUtils;
import com.prilalix.frame.jpa.utils.SqlBuilder;

import lombok.val;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.lang.Nullable;

public interface UserRoleRepository extends JpaRepository<UserRole, String> {
    int deleteByUserIdAndRoleId(Long userId, Long roleId);

    int deleteByUserIdAndRoleCode(Long userId, String roleCode);

    @Nullable
    UserRole getByUserAndRole(User user, Role role);

    /**
     * Because the query starts from UserRole, users without any role never appear, and DISTINCT
     * collapses a user with several matching roles to one row. The filters are built through
     * ifNice, and the createTime DESC order through ifUnsorted with the pageable's sort.
     */
    default Page<User> jpqlFindUser(@Nullable String userNickname, @Nullable Long roleId, Pageable pageable) {
        val sqlBuilder = new SqlBuilder("SELECT DISTINCT it.user FROM UserRole it WHERE 1=1")
                .ifNice(" AND it.role.id=?", roleId)
                .ifNice(" AND it.user.nickname LIKE %?%", userNickname)
                .ifUnsorted(" ORDER BY it.user.createTime DESC", pageable.getSort())
        ;
        return DaoUtils.getCommonDao().findByJpql(User.class, sqlBuilder.getJpql(), pageable, sqlBuilder.getParams());
    }
}
