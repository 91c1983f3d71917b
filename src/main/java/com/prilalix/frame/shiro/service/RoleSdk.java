/*
 * Manages Role entities on top of CrudService. At startup it seeds roles declared as annotated
 * constants on beans marked RoleGroup. Each public static final String field with RoleEntity gives
 * a role code, a name and a comma-joined permission list. initRole inserts only codes that are not
 * stored yet, so running it again adds no duplicates. Saves and updates keep role codes unique.
 * Users get their default and admin roles through the fixed codes SYS.USER and SYS.ADMIN.
 */
package com.prilalix.frame.shiro.service;

import com.prilalix.frame.core.FrameException;
import com.prilalix.frame.core.utils.BeanUtils;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.core.utils.CollectionUtils;
import com.prilalix.frame.core.utils.StringUtils;
import com.prilalix.frame.jpa.CrudService;
import com.prilalix.frame.shiro.annotation.RoleEntity;
import com.prilalix.frame.shiro.annotation.RoleGroup;
import com.prilalix.frame.shiro.dao.RoleRepository;
import com.prilalix.frame.shiro.entity.Role;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Lazy
public class RoleSdk extends CrudService<Role, Long> {

  @Autowired
  private RoleRepository roleRepository;

  @Autowired
  private ApplicationContext context;

  @PostConstruct
  @Transactional
  @Autowired
  protected void init() {
    // Gathers every bean annotated with RoleGroup, turns its constant fields into unsaved Role
    // objects, and hands each one to initRole.
    final Collection<Object> beans =
        context.getBeansWithAnnotation(RoleGroup.class).values();
    beans.stream()
        .flatMap(it -> getRoleGroupEntityList(it.getClass()).stream())
        .forEach(this::initRole);
  }

  /**
   * 通过名字模糊查询
   *
   * @param name 名字
   * @return 返回多个roles
   */
  public List<Role> findByNameContains(String name) {
    return roleRepository.findByNameContains(name);
  }

  /**
   * 保存角色
   *
   * @param code        角色代码，不可重复
   * @param name        角色名字，可重复
   * @param permissions 权限
   * @return 返回role
   */
  @Transactional
  public Role save(String code, String name, String permissions) {
    // Rejects the save, with message key sys.role.codeExists, when a role with this code already
    // exists.
    Bizs.assertNull(roleRepository.getByCode(code), "sys.role.codeExists", code);
    final Role entity = new Role();
    entity.setCode(code);
    entity.setName(name);
    entity.setPermissions(permissions);
    save(entity);
    return entity;
  }

  /**
   * 更新角色
   *
   * @param id          真实id
   * @param code        角色代码，不可与其他重复
   * @param name        名字，可重复
   * @param permissions 权限
   * @return 返回更新的Role
   */
  @Transactional
  public Role update(Long id, String code, String name, String permissions) {
    final Role role = roleRepository.getByCode(code);
    // A code that is already taken passes only when it belongs to the role being updated, so a
    // role can keep its own code.
    Bizs.assertTrue(role == null || role.getId().equals(id), "sys.role.codeExists", code);
    // The role is loaded by id after the uniqueness check. The same fields are then set as in
    // save, and no explicit save call follows.
    Role entity = read(id);
    entity.setCode(code);
    entity.setName(name);
    entity.setPermissions(permissions);
    return entity;
  }

  /**
   * 获取默认角色
   *
   * @return 返回默认角色
   */
  public Role getDefaultRole() {
    // Looks up by fixed code, so the result is null when no role with this code is stored.
    return roleRepository.getByCode("SYS.USER");
  }

  /**
   * 获取管理员角色
   *
   * @return 返回管理员
   */
  public Role getAdminRole() {
    return roleRepository.getByCode("SYS.ADMIN");
  }

  /**
   * Existing roles are left untouched, so a changed name or permission list in the annotation does
   * not overwrite a stored role.
   */
  private void initRole(Role vo) {
    Role byCode = roleRepository.getByCode(vo.getCode());
    if (byCode == null) {
      // A blank annotation name falls back to the code, so the role is stored with a name.
      if (StringUtils.isBlank(vo.getName())) {
        vo.setName(vo.getCode());
      }
      save(vo);
    }
  }

  /**
   * BeanUtils.getAllDeclaredField supplies the fields. Only public static final String constants
   * marked RoleEntity become roles.
   */
  private List<Role> getRoleGroupEntityList(Class<?> clazz) {
    return BeanUtils.getAllDeclaredField(clazz)
        .stream()
        .filter(it -> Modifier.isPublic(it.getModifiers()))
        .filter(it -> Modifier.isStatic(it.getModifiers()))
        .filter(it -> Modifier.isFinal(it.getModifiers()))
        .filter(it -> it.getType() == String.class)
        .filter(it -> it.getAnnotation(RoleEntity.class) != null)
        .map(it -> {
          try {
            it.setAccessible(true);
            final RoleEntity annotation = it.getAnnotation(RoleEntity.class);
            Role role = new Role();
            role.setCode((String) it.get(clazz));
            role.setName(annotation.value());
            // The permission array is joined with commas and no prefix or suffix; for example
            // {"a","b"} becomes "a,b".
            role.setPermissions(
                CollectionUtils.joinToString(Arrays.asList(annotation.permission()), ",", "", ""));
            return role;
          } catch (IllegalAccessException e) {
            throw FrameException.of("获取属性失败:" + e.getMessage(), e);
          }
        })
        .collect(Collectors.toList());
  }
}
