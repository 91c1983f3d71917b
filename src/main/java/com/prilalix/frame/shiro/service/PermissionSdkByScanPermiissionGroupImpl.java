/*
 * Builds the list of API permission groups by scanning Spring beans annotated with
 * PermissionGroup. Because the bean is lazy, this happens when it is first requested. For each
 * bean class, the group name comes from the annotation. Each public static final String field
 * marked PermissionOperation becomes one operation, and the field's value is its permission code.
 * Once the list is built, init rejects any permission code that is defined in more than one place.
 * getApiPermissions only hands back the list that init built.
 */
package com.prilalix.frame.shiro.service;

import com.prilalix.frame.core.FrameException;
import com.prilalix.frame.shiro.annotation.PermissionGroup;
import com.prilalix.frame.shiro.annotation.PermissionOperation;
import com.prilalix.frame.shiro.dto.PermissionGroupVo;
import com.prilalix.frame.shiro.dto.PermissionOperationVo;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

@Service
@Lazy
public class PermissionSdkByScanPermiissionGroupImpl implements PermissionSdk {

  /**
   * Filled once by init and returned as is by getApiPermissions.
   */
  private List<PermissionGroupVo> apiPermissionVos;

  /**
   * The context field is injected before this callback runs, even though it is declared further
   * down.
   */
  @PostConstruct
  public void init() {
    final Collection<Object> beans =
        context.getBeansWithAnnotation(PermissionGroup.class).values();
    // Uses each bean's runtime class; getGroup walks superclasses so that an annotation on a
    // parent class is still found.
    apiPermissionVos =
        beans.stream()
            .map(Object::getClass)
            .map(this::getGroup)
            .collect(Collectors.toList());
    // Maps each permission code to the first operation seen with it. For example, if groups A and
    // B both declare "user:read", the second one throws and the message names both operations.
    final Map<String, PermissionOperationVo> map = new HashMap<>();
    for (PermissionGroupVo permissionVo : apiPermissionVos) {
      permissionVo
          .getOperations()
          .forEach(
              it -> {
                final PermissionOperationVo old = map.get(it.getPermission());
                if (old != null) {
                  throw new FrameException(
                      String.format("[%s]和[%s]定义了重复的权限代码[%s]",
                          old.fullName(), it.fullName(),
                          it.getPermission()));
                }
                map.put(it.getPermission(), it);
              });
    }
  }

  @Override
  public List<PermissionGroupVo> getApiPermissions() {
    return apiPermissionVos;
  }

  @Autowired
  private ApplicationContext context;

  /**
   * Takes the group name from the nearest PermissionGroup annotation up the class chain and passes
   * it to every operation it builds.
   */
  private PermissionGroupVo getGroup(Class<?> clazz) {
    final PermissionGroup permissionGroup = getAnnotation(clazz, PermissionGroup.class);
    if (permissionGroup != null) {
      PermissionGroupVo vo = new PermissionGroupVo();
      vo.setName(permissionGroup.value());
      vo.setOperations(getOperations(clazz, vo.getName()));
      return vo;
    } else {
      return null;
    }
  }

  /**
   * Keeps only public static final String fields carrying PermissionOperation. Each kept field
   * becomes one operation with its group, its display name from the annotation, and its permission
   * code from the field's value.
   */
  private List<PermissionOperationVo> getOperations(Class<?> clazz, String groupName) {
    return getFields(clazz).stream()
        .filter(it -> Modifier.isPublic(it.getModifiers()))
        .filter(it -> Modifier.isStatic(it.getModifiers()))
        .filter(it -> Modifier.isFinal(it.getModifiers()))
        .filter(it -> it.getType() == String.class)
        .filter(it -> it.getAnnotation(PermissionOperation.class) != null)
        .map(it -> {
          try {
            it.setAccessible(true);
            PermissionOperationVo operation = new PermissionOperationVo();
            operation.setGroupName(groupName);
            operation.setName(it.getAnnotation(PermissionOperation.class).value());
            // For a static field, Field.get ignores its argument, so passing the class here still
            // reads the constant's value.
            operation.setPermission((String) it.get(clazz));
            return operation;
          } catch (IllegalAccessException e) {
            throw FrameException.of("获取属性失败:" + e.getMessage(), e);
          }
        })
        .collect(Collectors.toList());
  }

  /**
   * Class.getFields already includes inherited public fields, so walking the superclasses adds the
   * same Field again; distinct removes those repeats.
   */
  private List<Field> getFields(@NotNull Class<?> clazz) {
    List<Field> fields = new ArrayList<>();
    for (Class<?> parent = clazz; parent != null; parent = parent.getSuperclass()) {
      fields.addAll(Arrays.asList(parent.getFields()));
    }
    return fields.stream().distinct().collect(Collectors.toList());
  }

  @Nullable
  private <T extends Annotation> T getAnnotation(
      Class<?> clazz,
      Class<T> annotationClass) {
    // Checks the class itself first, then each superclass, and returns the closest match, or null
    // if none is annotated.
    for (Class<?> parent = clazz; parent != null; parent = parent.getSuperclass()) {
      T value = parent.getAnnotation(annotationClass);
      if (value != null) {
        return value;
      }
    }
    return null;
  }
}
