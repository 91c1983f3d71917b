/*
 * Builds, on first use, the list of permission groups declared by Spring beans that carry the
 * group annotation, and checks that no permission code is declared twice. The startup hook scans
 * the context, turns each bean class into a group value with its operations, and then runs the
 * duplicate check. The lookup method only returns the list built there. Because the bean is lazy,
 * this scan runs when the bean is first requested, not at context startup.
 */
package com.prilalix.frame.auth.service.impl;

import com.prilalix.frame.auth.annotation.PermissionGroup;
import com.prilalix.frame.auth.annotation.PermissionOperation;
import com.prilalix.frame.auth.dto.PermissionGroupVo;
import com.prilalix.frame.auth.dto.PermissionOperationVo;
import com.prilalix.frame.auth.service.PermissionSdk;
import com.prilalix.frame.core.exception.FrameException;
import com.prilalix.frame.core.utils.AnnotatedConstUtils;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

@Service
@Lazy
public class PermissionSdkByScanPermiissionGroupImpl implements PermissionSdk {

    /**
     * Filled once by init and then returned as is by getApiPermissions, so callers see the list
     * built at startup.
     */
    private List<PermissionGroupVo> apiPermissionVos;

    @Autowired
    private ApplicationContext context;

    @PostConstruct
    public void init() {
        // The context may find the annotation on a bean whose runtime class is a subclass of the
        // annotated type, which is why getGroup walks up the superclass chain.
        Collection<Object> beans = context.getBeansWithAnnotation(PermissionGroup.class).values();
        apiPermissionVos = beans.stream()
                .map(Object::getClass)
                .map(this::getGroup)
                .collect(Collectors.toList());

        //校验权限code是否重复
        Map<String, PermissionOperationVo> map = new HashMap<>();
        // Codes must be unique across all groups, not only within one group. If two operations
        // declare "user:add", the second one found throws a FrameException that names both, and
        // bean creation fails.
        for (PermissionGroupVo permissionVo : apiPermissionVos) {
            permissionVo.getOperations().forEach(it ->{
                // putIfAbsent returns the value already stored for that code, or null when the
                // code is new.
                PermissionOperationVo old = map.putIfAbsent(it.getPermission(), it);
                if (old != null && old != it ) {
                    throw new FrameException(String.format("[%s]和[%s]定义了重复的权限代码[%s]", old.fullName(), it.fullName(), it.getPermission()));
                }
            });
        }
    }

    @Override
    public List<PermissionGroupVo> getApiPermissions() {
        return apiPermissionVos;
    }

    /**
     * Takes the group name from the nearest class in the hierarchy that carries the annotation,
     * and uses that name as the group name of each operation.
     */
    private PermissionGroupVo getGroup(Class<?> clazz) {
        PermissionGroup permissionGroup = getAnnotation(clazz, PermissionGroup.class);
        if (permissionGroup != null) {
            PermissionGroupVo vo = new PermissionGroupVo();
            vo.setName(permissionGroup.value());
            vo.setOperations(getOperations(clazz, vo.getName()));
            return vo;
        }
        // Reached only when no class up to Object carries the annotation.
        return null;
    }

    private List<PermissionOperationVo> getOperations(Class<?> clazz, String groupName) {
        // Each String constant marked with the operation annotation becomes one operation: the
        // annotation value is its second argument and the constant's value, the permission code,
        // is its third.
        return AnnotatedConstUtils.getAnnotatedConstList(clazz, String.class, PermissionOperation.class).stream().map(it -> {
            return new PermissionOperationVo(groupName, it.getAnnotation().value(), it.getValue());
        }).collect(Collectors.toList());
    }

    /**
     * 查找父类上的注解
     */
    @Nullable
    private <T extends Annotation> T getAnnotation(Class<?> clazz,
                                                   Class<T> annotationClass) {
        // Checks the class itself first, so an annotation on a subclass takes precedence over one
        // on a parent.
        Class<?> parent = clazz;
        while (parent != null) {
            T value = parent.getAnnotation(annotationClass);
            if (value != null) {
                return value;
            }
            parent = parent.getSuperclass();
        }
        return null;
    }
}
