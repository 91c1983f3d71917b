/*
 * Role service that keeps role codes unique and seeds roles declared in code. initialize takes
 * every bean annotated RoleGroup, reads the String constants annotated RoleEntity on its class and
 * turns each into a Role. It inserts only codes not yet stored, so existing rows keep their name
 * and permissions. The user and admin roles are fetched by the codes in R.SYS, which UserSdk uses
 * for new users and for the seeded admin.
 */
package com.prilalix.frame.auth.service;

import com.prilalix.frame.R;
import com.prilalix.frame.auth.annotation.RoleEntity;
import com.prilalix.frame.auth.annotation.RoleGroup;
import com.prilalix.frame.auth.dao.RoleRepository;
import com.prilalix.frame.auth.entity.Role;
import com.prilalix.frame.core.utils.AnnotatedConstUtils;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.core.utils.CollectionUtils;
import com.prilalix.frame.core.utils.StringUtils;
import com.prilalix.frame.jpa.service.CrudService;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 角色服务
 */
@Service
public class RoleSdk extends CrudService<Role, Long> {
	@Autowired
	private RoleRepository roleRepository;
	@Autowired
	private ApplicationContext context;

	/**
	 * 初始化角色
	 */
	@Transactional
	public void initialize() {
		Collection<Object> beans = context.getBeansWithAnnotation(RoleGroup.class).values();
		beans.stream().flatMap(it -> getRoleGroupEntityList(it.getClass()).stream()).forEach(this::initRole);
	}

	/**
	 * 根据name查询角色
	 *
	 * @param name name
	 * @return 查询出来的角色
	 */
	public List<Role> findByNameContains(String name) {
		return roleRepository.findByNameContains(name);
	}

	/**
	 * 根据code获取角色
	 *
	 * @param code code
	 * @return 查询出来的角色
	 */
	@Nullable
	public Role getByCode(String code) {
		return roleRepository.getByCode(code);
	}

	/**
	 * 保存角色
	 *
	 * @param code        code
	 * @param name        name
	 * @param permissions permissions
	 * @return 角色
	 */
	@Transactional
	public Role save(String code, String name, String permissions) {
		// Fails with sys.role.codeExists when any role already has this code.
		Bizs.assertNull(roleRepository.getByCode(code), "sys.role.codeExists", code);
		Role entity = new Role();
		entity.setCode(code);
		entity.setName(name);
		entity.setPermissions(permissions);
		save(entity);
		return entity;
	}

	/**
	 * 更新角色
	 *
	 * @param id          id
	 * @param code        code
	 * @param name        name
	 * @param permissions permissions
	 * @return 角色
	 */
	@Transactional
	public Role update(Long id, String code, String name, String permissions) {
		Role role = roleRepository.getByCode(code);
		// A code match is allowed only when it is the role being edited: updating id 5 with its
		// own code passes, but taking the code of role 7 fails.
		Bizs.assertTrue(role == null || role.getId().equals(id), "sys.role.codeExists", code);
		Role entity = read(id);
		entity.setCode(code);
		entity.setName(name);
		entity.setPermissions(permissions);
		return entity;
	}

	/**
	 * 获取默认角色
	 *
	 * @return 默认角色
	 */
	public Role getDefaultRole() {
		return roleRepository.getByCode(R.SYS.USER);
	}

	/**
	 * 获取管理员角色
	 *
	 * @return 管理员角色
	 */
	public Role getAdminRole() {
		return roleRepository.getByCode(R.SYS.ADMIN);
	}

	/**
	 * 初始化角色
	 *
	 * @param vo vo
	 */
	private void initRole(Role vo) {
		Role byCode = roleRepository.getByCode(vo.getCode());
		// Only missing codes are saved; a changed annotation does not update an existing role.
		if (byCode == null) {
			if (StringUtils.isBlank(vo.getName())) {
				// A blank annotation value falls back to the code as the name.
				vo.setName(vo.getCode());
			}
			save(vo);
		}
	}

	/**
	 * 获取角色组中的实体列表
	 *
	 * @param clazz 对象类型
	 * @return 角色组中的实体
	 */
	private List<Role> getRoleGroupEntityList(Class<?> clazz) {
		return AnnotatedConstUtils.getAnnotatedConstList(clazz, String.class, RoleEntity.class).stream().map(it -> {
			Role role = new Role();
			role.setCode(it.getValue());
			role.setName(it.getAnnotation().value());
			// The permission array becomes one comma-separated string, the form that
			// getUserAllPermissions later joins and AuthSdk splits on commas.
			role.setPermissions(CollectionUtils.joinToString(Arrays.asList(it.getAnnotation().permission()), ",", "", ""));
			return role;
		}).collect(Collectors.toList());
	}
}
