/*
 * Manages users on top of CrudService: create fills in salt, hashed password, a default role and
 * the enabled flag before saving, and checkPassword rehashes the input with the stored salt. At
 * startup init creates an "admin" account holding the admin role if none exists, using the role
 * RoleServer set up. Permission strings combine a user's own permissions with those of all its
 * roles, and ShiroServer puts them into tokens.
 */
package com.prilalix.frame.shiro.web.server;

import com.prilalix.frame.core.utils.CollectionUtils;
import com.prilalix.frame.core.utils.StringUtils;
import com.prilalix.frame.jpa.CrudService;
import com.prilalix.frame.shiro.web.dao.UserRepository;
import com.prilalix.frame.shiro.web.entity.Role;
import com.prilalix.frame.shiro.web.entity.User;
import com.prilalix.frame.shiro.web.entity.UserRole;

import java.util.UUID;

import javax.annotation.PostConstruct;

import org.apache.shiro.crypto.hash.Md5Hash;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Lazy
public class UserServer extends CrudService<User, Long> {

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private RoleServer roleServer;
    /**
     * 初始管理员 admin 的密码，取自 frame.auth.admin-password，默认 admin
     */
    @Value("${frame.auth.admin-password:admin}")
    private String adminPassword;

    @PostConstruct
    @Transactional
    protected void init() {
        User user = getAdminUser();
        if (user == null) {
            user = new User();
            user.setUsername("admin");
            // The configured plain password sits here only until create replaces it with its hash.
            user.setPassword(adminPassword);
            user.setNickname("admin");
            UserRole userRole = new UserRole();
            userRole.setUser(user);
            // RoleServer has finished its own init before being injected here, so the admin role
            // lookup finds the role it created.
            userRole.setRole(roleServer.getAdminRole());
            user.getUserRoleList().add(userRole);
            create(user);
        }
    }


    @Transactional
    public void create(User user) {
        // The salt must exist before hashing, since changePassword hashes with user.getSalt(); a
        // salt the caller already set is kept.
        if (user.getSalt() == null)
            user.setSalt(UUID.randomUUID().toString());

        //设置密码
        if (StringUtils.isNotBlank(user.getPassword()))
            changePassword(user, user.getPassword());


        // Only a user with no roles gets the default "user" role; a role list the caller supplied
        // is kept unchanged.
        if (user.getUserRoleList().isEmpty()) {
            UserRole userRole = new UserRole();
            userRole.setUser(user);
            userRole.setRole(roleServer.getDefaultRole());
            user.getUserRoleList().add(userRole);
        }

        if (user.getEnabled() == null)
            user.setEnabled(true);

        userRepository.save(user);
    }


    /**
     * 验证密码
     *
     * @param user     用户对象
     * @param password 密码
     * @return 密码是否正确
     */
    public boolean checkPassword(User user, String password) {
        String hash = hash(password, user.getSalt());
        // equalsIgnoreCase returns false for a null stored password, so such a user never passes;
        // case is ignored, so an upper-case hex hash still matches.
        return hash.equalsIgnoreCase(user.getPassword());
    }

    /**
     * 修改用户密码
     *
     * @param user        用户
     * @param newPassword 新密码
     */
    @Transactional
    public void changePassword(User user, String newPassword) {
        // Only sets the hash on the object; nothing here calls save, so it reaches the database
        // only if the entity is managed in a surrounding transaction or saved afterwards, as
        // create does.
        user.setPassword(hash(newPassword, user.getSalt()));
    }


    /**
     * 启用用户
     *
     * @param user 用户
     */
    @Transactional
    public void enable(User user) {
        // As with changePassword, no save is called here.
        user.setEnabled(true);
    }


    /**
     * 禁用用户
     *
     * @param user 用户
     */
    @Transactional
    public void disable(User user) {
        user.setEnabled(false);
    }


    /*  get  */

    /**
     * 根据手机获取用户
     *
     * @param tel 手机号码
     * @return 用户
     */
    @Nullable
    public User getByTel(String tel) {
        return userRepository.getByTel(tel);
    }


    /**
     * 根据用户名获取用户
     *
     * @param username 用户名
     * @return 用户
     */
    @Nullable
    public User getByUsername(String username) {
        return userRepository.getByUsername(username);
    }


    /**
     * 获取管理员账号
     *
     * @return 管理员
     */
    @Nullable
    public User getAdminUser() {
        return getByUsername("admin");
    }


    /**
     * 获取用户所有权限
     *
     * @param user 用户
     * @return 用户所有权限
     */
    public String getUserAllPermissions(User user) {
        // Example: own permissions "A" with roles holding "B" and "C" give "A,B,C"; own "" gives
        // just the role part, and no roles gives "A". A null own-permission string throws
        // NullPointerException on length().
        String splitter = (user.getPermissions().length() == 0 || user.roleList().isEmpty()) ? "" : ",";
        return user.getPermissions() + splitter + getAllRolePermissions(user);
    }


    /**
     * 获取用户所属所有角色权限
     *
     * @param user 用户
     * @return 用户所有角色权限
     */
    public String getAllRolePermissions(User user) {
        return CollectionUtils.joinToString(
                user.roleList(),
                ",",
                "",
                "",
                Role::getPermissions
        );
    }


    /*私有*/

    /**
     * hash password
     *
     * @param password 原始密码
     * @param salt     盐
     * @return 加密后的密码
     */
    private String hash(String password, String salt) {
        // Salted MD5 with 2 iterations; changing the iteration count or the salt handling would
        // make every stored password fail checkPassword.
        return new Md5Hash(password, salt, 2).toString();
    }

}
