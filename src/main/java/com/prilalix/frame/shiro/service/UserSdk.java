/*
 * Manages User entities on top of CrudService. It covers creation with uniqueness checks on
 * username and phone, salted password hashing, role links, enable and disable, and the combined
 * permission string used when signing tokens. Passwords are stored as a two-round salted MD5 hex
 * hash; checkPassword and changePassword both use hash with the user's salt. Observers registered
 * as UserEntityObserver beans are told about creation and about enable and disable changes. At
 * startup, init creates an "admin" user with the admin role if none exists.
 */
package com.prilalix.frame.shiro.service;

import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.core.utils.CollectionUtils;
import com.prilalix.frame.core.utils.StringUtils;
import com.prilalix.frame.jpa.CrudService;
import com.prilalix.frame.shiro.dao.UserRepository;
import com.prilalix.frame.shiro.dao.UserRoleRepository;
import com.prilalix.frame.shiro.entity.Role;
import com.prilalix.frame.shiro.entity.User;
import com.prilalix.frame.shiro.entity.UserRole;
import com.prilalix.frame.shiro.observer.UserEntityObserver;

import java.util.List;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.apache.shiro.crypto.hash.Md5Hash;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Lazy
public class UserSdk extends CrudService<User, Long> {

  @Autowired
  private UserRepository userRepository;

  @Autowired
  private RoleSdk roleSdk;

  @Autowired
  private UserRoleRepository userRoleRepository;

  /**
   * Optional injection, so this stays null when there are no observer beans; every notification
   * checks for null first.
   */
  @Autowired(required = false)
  private List<UserEntityObserver> userEntityObserverList;
  /**
   * 初始管理员 admin 的密码，取自 frame.auth.admin-password，默认 admin
   */
  @Value("${frame.auth.admin-password:admin}")
  private String adminPassword;

  @PostConstruct
  @Transactional
  protected void init() {
    // Creates the admin only once. The raw configured password goes through create, which adds a
    // salt and hashes it.
    User user = getAdminUser();
    if (user == null) {
      user = new User();
      user.setUsername("admin");
      user.setPassword(adminPassword);
      user.setNickname("admin");
      final UserRole userRole = new UserRole();
      userRole.setUser(user);
      userRole.setRole(roleSdk.getAdminRole());
      user.getUserRoleList().add(userRole);
      create(user);
    }
  }

  /**
   * 按昵称模糊查询
   *
   * @param nickname  模糊查询名字
   * @param pageable page
   * @return 返回分页
   */
  public Page<User> findNicknameContains(String nickname, Pageable pageable) {
    // A null nickname is replaced by an empty string before the contains query.
    return userRepository.findByNicknameContains(nickname != null ? nickname : "", pageable);
  }

  /**
   * 管理查询
   *
   * @param nickname  用户昵称
   * @param roleId    角色id
   * @param pageable pageable
   * @return users
   */
  public Page<User> adminFind(String nickname, Long roleId, Pageable pageable) {
    // Without a role id it falls back to the nickname-only search; with one, the query goes
    // through the user-role repository.
    if (roleId == null) {
      return findNicknameContains(nickname, pageable);
    } else {
      return userRoleRepository.jpqlFindUser(nickname, roleId, pageable);
    }
  }

  /**
   * 创建用户
   *
   * @param user 待创建的用户
   */
  @Transactional
  public void create(User user) {
    // A blank username skips the uniqueness lookup. The same rule applies to the phone number
    // below.
    Bizs.assertTrue(
        StringUtils.isBlank(user.getUsername()) || getByUsername(user.getUsername()) == null,
        "sys.user.save.usernameExists",
        user.getUsername());
    Bizs.assertTrue(
        StringUtils.isBlank(user.getTel()) || getByTel(user.getTel()) == null,
        "sys.user.save.telExists",
        user.getTel());
    // The salt must exist before changePassword runs, because the hash is computed with it.
    if (user.getSalt() == null) {
      user.setSalt(UUID.randomUUID().toString());
    }
    if (StringUtils.isNotBlank(user.getPassword())) {
      changePassword(user, user.getPassword());
    }
    // A user created without any role gets the SYS.USER default role.
    if (user.getUserRoleList().isEmpty()) {
      final UserRole userRole = new UserRole();
      userRole.setUser(user);
      userRole.setRole(roleSdk.getDefaultRole());
      user.getUserRoleList().add(userRole);
    }
    if (user.getEnabled() == null) {
      user.setEnabled(true);
    }
    // Blank username and phone values are stored as null.
    user.setUsername(StringUtils.blankAsNull(user.getUsername()));
    user.setTel(StringUtils.blankAsNull(user.getTel()));
    save(user);
    // Observers are notified only after save has been called.
    if (userEntityObserverList != null) {
      userEntityObserverList.forEach(it -> it.onSave(user));
    }
  }

  /**
   * 部分更新用户
   *
   * @param vo         数据来源
   * @param entity     被更新的user
   * @param properties 被更新属性
   */
  @Override
  public void updateInclude(Object vo, User entity, String properties) {
    super.updateInclude(vo, entity, properties);
  }

  /**
   * 更新用户名、手机号和密码
   *
   * @param user     用户
   * @param username 新用户名
   * @param tel      新手机号
   * @param password 新密码
   */
  @Transactional
  public void updateUsernameAndTelAndPassword(
      User user, @Nullable String username,
      @Nullable String tel, @Nullable String password) {
    // A null or blank username or phone clears that field on the user, but a blank password keeps
    // the current one.
    changeUsername(user, username);
    changeTel(user, tel);
    if (StringUtils.isNotBlank(password)) {
      changePassword(user, password);
    }
  }

  /**
   * 删除用户角色关联数据
   *
   * @param userId 用户id
   * @param roleId 角色id
   * @return 是否删除了一条关联数据
   */
  @Transactional
  public boolean deleteUserRoleByUserIdAndRoleId(long userId, long roleId) {
    // True only when exactly one user-role row was deleted.
    return userRoleRepository.deleteByUserIdAndRoleId(userId, roleId) == 1;
  }

  /**
   * 更新用户权限
   *
   * @param user        user
   * @param permissions permissions
   */
  @Transactional
  public void updatePermissions(User user, String permissions) {
    user.setPermissions(permissions);
  }

  /**
   * 新增角色
   *
   * @param user user
   * @param role role
   * @return 是否新增了role
   */
  @Transactional
  public boolean addRole(User user, Role role) {
    // If the link already exists, nothing changes and false is returned. Otherwise a new UserRole
    // is added to the user's role list.
    UserRole userRole = userRoleRepository.getByUserAndRole(user, role);
    if (userRole == null) {
      userRole = new UserRole();
      userRole.setUser(user);
      userRole.setRole(role);
      user.getUserRoleList().add(userRole);
      return true;
    } else {
      return false;
    }
  }

  /**
   * 验证密码是否正确
   *
   * @param user     用户
   * @param password 待验证的密码
   * @return true时验证通过
   */
  public boolean checkPassword(User user, String password) {
    // A blank password never matches, whatever is stored.
    if (StringUtils.isBlank(password)) {
      return false;
    }
    String hash = hash(password, user.getSalt());
    // Compared without regard to case, because the stored hash is a hex string.
    return hash.equalsIgnoreCase(user.getPassword());
  }

  /**
   * 更改用户密码
   *
   * @param user        用户
   * @param newPassword 新密码
   */
  @Transactional
  public void changePassword(User user, String newPassword) {
    // Uses the user's current salt, so the salt must be set before this call.
    user.setPassword(hash(newPassword, user.getSalt()));
  }

  /**
   * 更换用户名
   *
   * @param user        user
   * @param newUsername newUsername
   */
  @Transactional
  public void changeUsername(User user, String newUsername) {
    if (StringUtils.isNotBlank(newUsername)) {
      final User byUsername = getByUsername(newUsername);
      // The name may already belong to this same user, so setting one's own current username again
      // passes.
      Bizs.assertTrue(
          byUsername == null || byUsername.equals(user),
          "sys.user.save.usernameExists",
          newUsername);
    }
    user.setUsername(StringUtils.blankAsNull(newUsername));
  }

  /**
   * 更换手机号
   *
   * @param user   user
   * @param newTel newTel
   */
  @Transactional
  public void changeTel(User user, String newTel) {
    if (StringUtils.isNotBlank(newTel)) {
      final User byTel = getByTel(newTel);
      Bizs.assertTrue(
          byTel == null || byTel.equals(user),
          "sys.user.save.telExists",
          newTel);
    }
    user.setTel(StringUtils.blankAsNull(newTel));
  }

  /**
   * 启用用户
   *
   * @param user 用户
   */
  @Transactional
  public void enable(User user) {
    // Acts only on a real change of state, so observers are not told about a repeated enable or
    // disable.
    if (!user.getEnabled()) {
      user.setEnabled(true);
      if (userEntityObserverList != null) {
        userEntityObserverList.forEach(it -> it.onEnable(user));
      }
    }
  }

  /**
   * 禁用用户
   *
   * @param user 用户
   */
  @Transactional
  public void disable(User user) {
    if (user.getEnabled()) {
      user.setEnabled(false);
      if (userEntityObserverList != null) {
        userEntityObserverList.forEach(it -> it.onDisable(user));
      }
    }
  }

  /**
   * 获取用户
   *
   * @param tel 手机号
   * @return 返回null 或用户
   */
  @Nullable
  public User getByTel(String tel) {
    return userRepository.getByTel(tel);
  }

  /**
   * 通过用户名获取用户
   *
   * @param username 用户
   * @return 返回null 或用户
   */
  @Nullable
  public User getByUsername(String username) {
    return userRepository.getByUsername(username);
  }

  @Nullable
  public User getAdminUser() {
    return getByUsername("admin");
  }

  /**
   * 获取用户所有权限
   *
   * @param user 用户
   * @return 返回
   */
  public String getUserAllPermissions(User user) {
    // The user's own permissions come first, and a comma is inserted only when they are non-empty
    // and the user has roles. For example, "a" plus roles giving "b,c" yields "a,b,c"; an empty
    // own list yields just "b,c".
    String splitter =
        user.getPermissions().length() == 0 || user.roleList().isEmpty() ? "" : ",";
    return user.getPermissions() + splitter
        + getAllRolePermissions(user);
  }

  /**
   * 获取用户所有角色权限
   *
   * @param user 用户
   * @return 字符串
   */
  public String getAllRolePermissions(User user) {
    // Joins each role's permission string with commas, in the order of roleList.
    return CollectionUtils
        .joinToString(user.roleList(), ",", "", "", Role::getPermissions);
  }

  private String hash(String password, String salt) {
    // Salted MD5 with 2 hash iterations; toString gives the hex form that is stored and compared.
    return new Md5Hash(password, salt, 2).toString();
  }

}
