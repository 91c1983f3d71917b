/*
 * Seeds role records at startup from constants declared on Spring beans marked with RoleGroup, and
 * looks up the two built-in roles by fixed code. init gathers every such bean,
 * getRoleGroupEntityList converts each qualifying constant into an unsaved Role, and initRole
 * inserts it only if no role with that code exists yet. Roles already stored are left unchanged,
 * so edits to an annotation's name or permissions do not reach existing rows.
 */
package com.prilalix.frame.shiro.web.server;

import com.prilalix.frame.core.FrameException;
import com.prilalix.frame.core.utils.BeanUtils;
import com.prilalix.frame.core.utils.CollectionUtils;
import com.prilalix.frame.core.utils.StringUtils;
import com.prilalix.frame.jpa.CrudService;
import com.prilalix.frame.shiro.RoleEntity;
import com.prilalix.frame.shiro.RoleGroup;
import com.prilalix.frame.shiro.web.dao.RoleRepository;
import com.prilalix.frame.shiro.web.entity.Role;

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
        Collection<Object> beans = context.getBeansWithAnnotation(RoleGroup.class).values();
        beans.stream()
                .flatMap(it -> getRoleGroupEntityList(it.getClass()).stream())
                .forEach(this::initRole);
    }


    /**
     * Looks up the role with code SYS.USER, which UserSdk.create assigns to users that have no
     * roles.
     */
    public Role getDefaultRole() {
        return roleRepository.getByCode("SYS.USER");
    }

    public Role getAdminRole() {
        return roleRepository.getByCode("SYS.ADMIN");
    }

    private void initRole(Role vo) {
        Role byCode = roleRepository.getByCode(vo.getCode());
        if (byCode == null) {
            // A blank name falls back to the code, so a role defined with code "SYS.USER" and no
            // name is saved with the name "SYS.USER".
            if (StringUtils.isBlank(vo.getName())) {
                vo.setName(vo.getCode());
            }
            roleRepository.save(vo);
        }
    }

    private List<Role> getRoleGroupEntityList(Class<?> clazz) {
        // Qualifying fields are public static final Strings carrying RoleEntity; the field value
        // is the role code and the annotation value its name.
        return BeanUtils.getAllDeclaredField(clazz).stream()
                .filter(it -> Modifier.isPublic(it.getModifiers()))
                .filter(it -> Modifier.isStatic(it.getModifiers()))
                .filter(it -> Modifier.isFinal(it.getModifiers()))
                .filter(it -> it.getType() == String.class)
                .filter(it -> it.getAnnotation(RoleEntity.class) != null)
                .map(it -> {
                    try {
                        it.setAccessible(true);
                        RoleEntity annotation = it.getAnnotation(RoleEntity.class);

                        Role role = new Role();
                        role.setCode((String) it.get(clazz));
                        role.setName(annotation.value());
                        // The annotation's permission array is joined with commas, so {"a", "b"}
                        // is stored as "a,b".
                        role.setPermissions(CollectionUtils.joinToString(Arrays.asList(annotation.permission()), ",", "", ""));
                        return role;
                    } catch (IllegalAccessException e) {
                        throw FrameException.of("获取属性失败:" + e.getMessage(), e);
                    }
                })
                .collect(Collectors.toList());
    }

}
