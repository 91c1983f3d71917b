/*
 * Finds a class's getter and setter methods by reflection, groups them into properties keyed by
 * name and by alias, and copies property values between objects through those methods. Lookups go
 * through getNameProperties or getAliasProperties, which build both per-class caches together on
 * first use via reflectProperties and reflectNameProperties. copyProperties checks every requested
 * name for a source getter and a target setter before writing anything. It then copies each name
 * through copyProperty, which matches a getter's value against setter parameter types with
 * isAssign. Both caches are static and never evicted, so a class is scanned again only when
 * concurrent first calls race.
 */
package com.prilalix.frame.core.utils;

import com.prilalix.frame.core.exception.FrameException;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.Nullable;
import org.springframework.util.ReflectionUtils;

/**
 * 实体属性工具类
 */
public class BeanPropertyUtils {

    private static final Logger log = LoggerFactory.getLogger(BeanPropertyUtils.class);

    /**
     * Per-class map from property name to property; values are unmodifiable maps, stored only by
     * reflectProperties.
     */
    private static ConcurrentHashMap<Class, Map<String, BeanProperty>> classToNameProperties = new ConcurrentHashMap<>();

    /**
     * Per-class map from alias to property, built from the same property objects as the name map;
     * when two properties share an alias, the one iterated last keeps the key.
     */
    private static ConcurrentHashMap<Class, Map<String, BeanProperty>> classToAliasProperties = new ConcurrentHashMap<>();

    /**
     * 获得按照属性名的属性列表
     *
     * @param clazz 类
     * @return 属性列表
     */
    @NotNull
    public static Map<String, BeanProperty> getNameProperties(Class<?> clazz) {
        Map<String, BeanProperty> propertyMap = classToNameProperties.get(clazz);
        if (propertyMap == null) {
            // Concurrent first calls may each scan the class, but putIfAbsent keeps only the first
            // stored map, and the get below returns that one.
            reflectProperties(clazz);
            propertyMap = classToNameProperties.get(clazz);
        }
        return propertyMap;
    }

    /**
     * 获得按照属性别名的属性列表
     *
     * @param clazz 类
     * @return 属性列表
     */
    @NotNull
    public static Map<String, BeanProperty> getAliasProperties(Class<?> clazz) {
        Map<String, BeanProperty> propertyMap = classToAliasProperties.get(clazz);
        if (propertyMap == null) {
            reflectProperties(clazz);
            propertyMap = classToAliasProperties.get(clazz);
        }
        return propertyMap;
    }

    /**
     * 根据名字或者别名获得属性
     *
     * @param clazz       类
     * @param nameOrAlias 名字或者别名
     * @return 属性
     */
    @Nullable
    public static BeanProperty getBeanProperty(Class<?> clazz, String nameOrAlias) {
        // Names win over aliases: if one property's alias equals another property's name, the
        // property with that name is returned.
        BeanProperty beanProperty = getNameProperties(clazz).get(nameOrAlias);
        return beanProperty != null ? beanProperty : getAliasProperties(clazz).get(nameOrAlias);
    }

    /**
     * The alias map is always built from the name map that won putIfAbsent, so both caches come
     * from the same property objects and neither is missing once this returns.
     */
    private static void reflectProperties(Class<?> clazz) {
        Map<String, BeanProperty> propertyMap = Collections.unmodifiableMap(reflectNameProperties(clazz));
        Map<String, BeanProperty> stored = classToNameProperties.putIfAbsent(clazz, propertyMap);
        // Keys come from each property's getAlias(); a null alias becomes a null key, which
        // LinkedHashMap accepts.
        Map<String, BeanProperty> aliasPropertyMap = Collections.unmodifiableMap(Maps.mapKeys(stored != null ? stored : propertyMap, it -> it.getValue().getAlias()));
        classToAliasProperties.putIfAbsent(clazz, aliasPropertyMap);
    }

    /**
     * 复制属性
     *
     * @param source     源实体
     * @param target     目标实体
     * @param properties 需要复制的属性，以逗号分隔
     */
    public static void copyProperties(Object source, Object target, String properties) {
        if (source == null) {
            throw new NullPointerException("source不能为空。");
        }
        if (target == null) {
            throw new NullPointerException("target不能为空。");
        }
        if (properties == null) {
            throw new NullPointerException("includeFields不能为空。");
        }

        // Entries are not trimmed: only those StringUtils.isNotBlank rejects are dropped, and a
        // kept entry such as " name" is looked up with its space.
        List<String> propertyList = Arrays.stream(properties.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toList());
        if (propertyList.isEmpty()) {
            return;
        }

        // Every name is checked for a source getter and then a target setter before any copy runs,
        // so a missing accessor throws without writing to target, and the exception lists all
        // missing names at once.
        List<String> loseGetters = propertyList.stream().filter(it -> getBeanProperty(source.getClass(), it) == null ||
                getBeanProperty(source.getClass(), it).getGetters().isEmpty()
        ).collect(Collectors.toList());
        if (!loseGetters.isEmpty()) {
            throw new FrameException(String.format("[%s]中未找到%s属性的getter方法。", source.getClass(), loseGetters));
        }
        List<String> loseSetters = propertyList.stream().filter(it -> getBeanProperty(target.getClass(), it) == null ||
                getBeanProperty(target.getClass(), it).getSetters().isEmpty()
        ).collect(Collectors.toList());
        if (!loseSetters.isEmpty()) {
            throw new FrameException(String.format("[%s]中未找到%s属性的setter方法。", target.getClass(), loseSetters));
        }

        // Every name is attempted, so matching properties are written even when others fail; for
        // "a,b" where only b's types mismatch, a is copied and the exception reports [b].
        List<String> castFailList = propertyList.stream().filter(it -> !copyProperty(source, target, getBeanProperty(source.getClass(), it), getBeanProperty(target.getClass(), it))
        ).collect(Collectors.toList());
        if (!castFailList.isEmpty()) {
            throw new FrameException(String.format("[%s]和[%s]的%s属性类型不一致。", source.getClass(), target.getClass(), castFailList));
        }
    }

    /**
     * 复制属性
     *
     * @param ignoreNull 为true时，源中值为null的属性不复制(保留目标旧值)
     */
    public static void copyProperties(Object source, Object target, String properties, boolean ignoreNull) {
        if (ignoreNull && source != null && properties != null) {
            // Drops names whose source getter currently returns null, so the target keeps its
            // value for them; names with no property or no getter stay in the list and then fail
            // the getter check in the three-argument overload. The first getter is called here and
            // again during copying.
            properties = Arrays.stream(properties.split(",")).filter(it -> !isNullValue(source, it)).collect(Collectors.joining(","));
        }
        copyProperties(source, target, properties);
    }

    /**
     * 复制源中有getter、目标中有setter的全部属性
     */
    public static void copyAllProperties(Object source, Object target, boolean ignoreNull) {
        // target.getClass() is called unguarded, so a null target throws NullPointerException here
        // rather than with the message in copyProperties.
        Map<String, BeanProperty> targetProperties = getNameProperties(target.getClass());
        // Matches by property name only, not alias; the joined list holds just the names that pass
        // both getter and setter checks, so the later accessor validation finds nothing missing.
        String properties = getNameProperties(source.getClass()).values().stream()
                .filter(it -> !it.getGetters().isEmpty())
                .map(BeanProperty::getName)
                .filter(it -> targetProperties.containsKey(it) && !targetProperties.get(it).getSetters().isEmpty())
                .collect(Collectors.joining(","));
        copyProperties(source, target, properties, ignoreNull);
    }

    private static boolean isNullValue(Object source, String name) {
        BeanProperty property = getBeanProperty(source.getClass(), name);
        // Only the first getter is consulted here, while copyProperty may fall through to a later
        // getter when the first one's value fits no setter.
        return property != null && !property.getGetters().isEmpty() && invoke(property.getGetters().get(0), source) == null;
    }

    /**
     * 复制属性
     */
    public static boolean copyProperty(Object source, Object target, BeanProperty sourceProperty, BeanProperty targetProperty) {
        if (source == null) {
            throw new NullPointerException("source不能为null");
        }
        if (target == null) {
            throw new NullPointerException("target不能为null");
        }
        if (sourceProperty == null) {
            throw new NullPointerException("sourceProperty不能为null");
        }
        if (targetProperty == null) {
            throw new NullPointerException("targetProperty不能为null");
        }

        List<Method> getters = sourceProperty.getGetters();
        List<Method> setters = targetProperty.getSetters();

        boolean success = false;
        // Getters are tried in list order; each is invoked, the first value that some setter
        // accepts is written, and the loop stops. If no pair fits, nothing is written and false is
        // returned, which copyProperties reports as a type mismatch.
        for (Method getter : getters) {
            Object value = invoke(getter, source);
            // Reads the first parameter type of each setter; findAny makes no promise about which
            // of several fitting setters is picked.
            Optional<Method> setter = setters.stream().filter(it -> isAssign(it.getParameterTypes()[0], value)).findAny();
            if (setter.isPresent()) {
                invoke(setter.get(), target, value);
                success = true;
                break;
            }
        }
        return success;
    }

    private static boolean isAssign(Class<?> clazz, Object value) {
        if (clazz.isInstance(value)) {
            return true;
        }
        // null fits any reference parameter but no primitive one, so a null value never reaches an
        // int setter.
        if (!clazz.isPrimitive() && value == null) {
            return true;
        }
        // Boxed values match only their own primitive, with no widening: an Integer 5 fits int but
        // not long, so an int getter feeding a long setter counts as a mismatch.
        if (clazz.isPrimitive() && value != null) {
            Class<?> valueClass = value.getClass();
            return (clazz == byte.class && valueClass == Byte.class)
                    || (clazz == char.class && valueClass == Character.class)
                    || (clazz == short.class && valueClass == Short.class)
                    || (clazz == boolean.class && valueClass == Boolean.class)
                    || (clazz == int.class && valueClass == Integer.class)
                    || (clazz == long.class && valueClass == Long.class)
                    || (clazz == float.class && valueClass == Float.class)
                    || (clazz == double.class && valueClass == Double.class);
        }
        return false;
    }

    /**
     * 调用方法
     *
     * @param method 方法
     * @param target 方法所属的对象
     * @param args   方法参数
     * @return 方法返回值
     */
    public static Object invoke(Method method, Object target, Object... args) {
        try {
            // Called on every invocation so that private and protected accessors found by the scan
            // can be invoked.
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw FrameException.of("调用方法异常:" + e.getMessage(), e);
        }
    }

    private static Map<String, BeanProperty> reflectNameProperties(Class<?> clazz) {
        // Spring's getAllDeclaredMethods also returns methods declared on superclasses, so an
        // overridden accessor can appear more than once and land twice in the same property's
        // list.
        final Method[] methods = ReflectionUtils.getAllDeclaredMethods(clazz);

        final Map<String, BeanProperty> nameProperties = new HashMap<>();

        Arrays.stream(methods)
                .filter(BeanProperty::isGetterOrSetter)
                .forEach(it -> {
                    String name = BeanProperty.getPropertyName(it);
                    BeanProperty beanProperty = nameProperties.get(name);
                    // The first method seen for a name creates the property through
                    // BeanProperty.of; later ones are appended, which needs the lists from
                    // BeanProperty to stay mutable until the wrap below.
                    if (beanProperty == null) {
                        nameProperties.put(name, BeanProperty.of(it));
                    } else {
                        if (BeanProperty.isGetter(it)) {
                            beanProperty.getGetters().add(it);
                        } else {
                            beanProperty.getSetters().add(it);
                        }
                    }
                });

        // Freezes each accessor list after the scan so cached properties cannot be altered through
        // the returned maps.
        nameProperties.values().forEach(it -> {
            it.setGetters(Collections.unmodifiableList(it.getGetters()));
            it.setSetters(Collections.unmodifiableList(it.getSetters()));
        });
        return nameProperties;
    }
}
