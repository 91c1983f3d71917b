/*
 * User service covering creation, edits, role links, enabling and permission lookup. Passwords are
 * stored as salted MD5 hex from hash with two iterations, and checkPassword recomputes the same
 * value, so the salt must be set before any password is hashed. create fills in the salt, hashed
 * password, default role and a false disable flag, checks that username and tel are unique, then
 * saves and notifies observers. enable and disable notify observers only on an actual change.
 * initialize seeds the admin user with the admin role, so RoleSdk.initialize has to create that
 * role first.
 */
package com.prilalix.frame.auth.service;

import com.prilalix.frame.auth.dao.UserRepository;
import com.prilalix.frame.auth.dao.UserRoleRepository;
import com.prilalix.frame.auth.entity.Role;
import com.prilalix.frame.auth.entity.User;
import com.prilalix.frame.auth.entity.UserRole;
import com.prilalix.frame.auth.observer.UserEntityObserver;
import com.prilalix.frame.core.exception.FrameException;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.core.utils.CollectionUtils;
import com.prilalix.frame.core.utils.StringUtils;
import com.prilalix.frame.jpa.service.CrudService;

import java.util.List;
import java.util.UUID;

import org.apache.shiro.crypto.hash.Md5Hash;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户业务操作
 */
@Service
public class UserSdk extends CrudService<User, Long> {
	@Autowired
	private UserRepository userRepository;
	@Autowired
	private RoleSdk roleSdk;
	@Autowired
	private UserRoleRepository userRoleRepository;
	/**
	 * Left null when no observer bean exists, which is why each notification checks for null.
	 */
	@Autowired(required = false)
	private List<UserEntityObserver> userEntityObserverList;
	/**
	 * 初始管理员 admin 的密码，取自 frame.auth.admin-password，默认 admin
	 */
	@Value("${frame.auth.admin-password:admin}")
	private String adminPassword;

	/**
	 * 用户初始化
	 */
	@Transactional
	@SuppressWarnings("DuplicatedCode")
	public void initialize() {
		User user = this.getAdminUser();
		if (user == null) {
			user = new User();
			user.setUsername("admin");
			// Plain text here; create hashes it.
			user.setPassword(adminPassword);
			user.setNickname("admin");
			UserRole userRole = new UserRole();
			userRole.setUser(user);
			userRole.setRole(roleSdk.getAdminRole());
			user.getUserRoleList().add(userRole);
			create(user);
		}
	}

	/**
	 * 根据昵称查找
	 *
	 * @param nickname 用户昵称
	 * @param pageable 分页
	 * @return 分页列表
	 */
	public Page<User> findNicknameContains(String nickname, Pageable pageable) {
		return userRepository.findByNicknameContains(nickname != null ? nickname : "", pageable);
	}

	/**
	 * 根据用户和角色查找
	 *
	 * @param nickname 用户昵称
	 * @param roleId   角色id
	 * @param pageable 分页
	 * @return 分页列表
	 */
	public Page<User> adminFind(String nickname, Long roleId, Pageable pageable) {
		if (roleId == null) {
			return findNicknameContains(nickname, pageable);
		} else {
			// Unlike the branch above, a null nickname is passed through unchanged.
			return userRoleRepository.jpqlFindUser(nickname, roleId, pageable);
		}
	}

	/**
	 * 创建用户
	 *
	 * @param user 用户
	 */
	@Transactional
	public void create(User user) {
		// Must come before changePassword, whose hash uses the salt; an existing salt is kept.
		if (user.getSalt() == null) {
			user.setSalt(UUID.randomUUID().toString());
		}
		if (StringUtils.isNotBlank(user.getPassword())) {
			changePassword(user, user.getPassword());
		}
		// A user created with no roles gets the default role.
		if (user.getUserRoleList().isEmpty()) {
			UserRole userRole = new UserRole();
			userRole.setUser(user);
			userRole.setRole(roleSdk.getDefaultRole());
			user.getUserRoleList().add(userRole);
		}
		if (user.getIsDisable() == null) {
			user.setIsDisable(false);
		}
		// Re-applying the user's own values runs the uniqueness checks and turns a blank username
		// or tel into null.
		changeUsername(user, user.getUsername());
		changeTel(user, user.getTel());
		save(user);
		if (userEntityObserverList != null) {
			// Observers run after save, within the same transaction.
			userEntityObserverList.forEach(it -> it.onSave(user));
		}
	}

	@Transactional
	@Override
	public void updateInclude(Object vo, User entity, String properties, boolean ignoreNull) {
		// Captured before the copy, which may overwrite the password with a plain value from vo.
		String password = entity.getPassword();
		super.updateInclude(vo, entity, properties, ignoreNull);
		// 复制来的密码是明文：为空时保留原密码，否则加密保存
		if (StringUtils.isBlank(entity.getPassword())) {
			entity.setPassword(password);
		} else if (!entity.getPassword().equals(password)) {
			// A value equal to the stored hash is left as is, so sending the hash back does not
			// hash it twice.
			changePassword(entity, entity.getPassword());
		}
	}

	/**
	 * 更新用户名手机号密码
	 *
	 * @param username 用户名
	 * @param tel      手机号
	 * @param password 密码
	 */
	@Transactional
	public void updateUsernameAndTelAndPassword(User user, @Nullable String username, @Nullable String tel, @Nullable String password) {
		// Unlike password, a null or blank username or tel clears the field rather than keeping
		// the old value.
		changeUsername(user, username);
		changeTel(user, tel);
		if (StringUtils.isNotBlank(password)) {
			changePassword(user, password);
		}
	}

	@Transactional
	public boolean deleteUserRoleByUserIdAndRoleId(long userId, long roleId) {
		// True only when exactly one row was deleted; a missing link gives false.
		return this.userRoleRepository.deleteByUserIdAndRoleId(userId, roleId) == 1;
	}

	@Transactional
	public boolean deleteUserRoleByUserIdAndRoleCode(long userId, String roleCode) {
		return this.userRoleRepository.deleteByUserIdAndRoleCode(userId, roleCode) == 1;
	}

	/**
	 * 更新用户权限
	 *
	 * @param user        user
	 * @param permissions 用户直接权限
	 */
	@Transactional
	public void updatePermissions(User user, String permissions) {
		user.setPermissions(permissions);
	}

	@Transactional
	public boolean addRole(User user, String roleCode) {
		Role role = this.roleSdk.getByCode(roleCode);
		if (role == null) {
			throw new FrameException(String.format("角色代码[%s]不存在", roleCode));
		} else {
			return this.addRole(user, role);
		}
	}

	/**
	 * 用户增加角色
	 *
	 * @param user user
	 * @param role 角色
	 * @return 添加成功
	 */
	@Transactional
	public boolean addRole(User user, Role role) {
		// An existing link returns false with no change; a new one is only added to the user's
		// role list here.
		UserRole userRole = userRoleRepository.getByUserAndRole(user, role);
		if (userRole == null) {
			userRole = new UserRole();
			userRole.setUser(user);
			userRole.setRole(role);
			user.getUserRoleList().add(userRole);
			return true;
		}
		return false;
	}

	/**
	 * 查询password，密码是否正确
	 *
	 * @param password password
	 * @return 密码是否正确
	 */
	public boolean checkPassword(User user, String password) {
		String hash = hash(password, user.getSalt());
		// Compares the hex strings without regard to case.
		return hash.equalsIgnoreCase(user.getPassword());
	}

	/**
	 * 修改密码
	 *
	 * @param newPassword newPassword
	 */
	@Transactional
	public void changePassword(User user, String newPassword) {
		user.setPassword(hash(newPassword, user.getSalt()));
	}

	/**
	 * 设置用户名
	 *
	 * @param newUsername newUsername
	 */
	@Transactional
	public void changeUsername(User user, String newUsername) {
		if (StringUtils.isNotBlank(newUsername)) {
			User byUsername = getByUsername(newUsername);
			// Passes when the name is free or already belongs to this user.
			Bizs.assertTrue(byUsername == null || byUsername.equals(user), "sys.user.save.usernameExists", newUsername);
		}
		user.setUsername(StringUtils.blankAsNull(newUsername));
	}

	@Transactional
	public void changeTel(User user, String newTel) {
		if (StringUtils.isNotBlank(newTel)) {
			User byTel = getByTel(newTel);
			Bizs.assertTrue(byTel == null || byTel.equals(user), "sys.user.save.telExists", newTel);
		}
		user.setTel(StringUtils.blankAsNull(newTel));
	}

	/**
	 * 启用用户
	 */
	@Transactional
	public void enable(User user) {
		// Already-enabled users are left alone, so onEnable fires only on a real change.
		if (user.getIsDisable()) {
			user.setIsDisable(false);
			if (userEntityObserverList != null) {
				userEntityObserverList.forEach(it -> it.onEnable(user));
			}
		}
	}

	/**
	 * 禁用用户
	 */
	@Transactional
	public void disable(User user) {
		if (!user.getIsDisable()) {
			user.setIsDisable(true);
			if (userEntityObserverList != null) {
				userEntityObserverList.forEach(it -> it.onDisable(user));
			}
		}
	}

	/**
	 * 根据手机号查找
	 *
	 * @param tel tel
	 * @return 用户
	 */
	@Nullable
	public User getByTel(String tel) {
		return userRepository.getByTel(tel);
	}

	/**
	 * 根据用户名查找
	 *
	 * @param username 用户名
	 * @return 用户
	 */
	@Nullable
	public User getByUsername(String username) {
		return userRepository.getByUsername(username);
	}

	/**
	 * 获取管理员用户
	 */
	@Nullable
	public User getAdminUser() {
		return getByUsername("admin");
	}

	/**
	 * 获取用户全部权限
	 *
	 * @param user user
	 * @return 用户直接权限和角色权限
	 */
	public String getUserAllPermissions(User user) {
		// The comma is added only when direct permissions are non-empty and the user has roles.
		// Direct "a:read" plus roles giving "b,c" yields "a:read,b,c", while empty direct
		// permissions yield just "b,c". A role with no permissions can still leave an empty
		// segment, which AuthSdk drops.
		String splitter = user.getPermissions().length() == 0 || user.roleList().isEmpty() ? "" : ",";
		return user.getPermissions() + splitter + getAllRolePermissions(user);
	}

	/**
	 * 获取角色权限
	 *
	 * @param user user
	 * @return 角色权限
	 */
	public String getAllRolePermissions(User user) {
		// Joins each role's permission string with commas.
		return CollectionUtils.joinToString(user.roleList(), ",", "", "", Role::getPermissions);
	}

	/**
	 * 加密密码
	 *
	 * @param password password
	 * @param salt     salt
	 * @return 加密后的密码
	 */
	private String hash(String password, String salt) {
		// Shiro's Md5Hash with the salt and 2 iterations; toString gives the hex digest.
		return new Md5Hash(password, salt, 2).toString();
	}
}
