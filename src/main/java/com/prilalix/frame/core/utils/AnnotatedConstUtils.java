/*
 * Collects the public static final fields of a class whose declared type is exactly a given class
 * and that carry a given annotation. Each match is returned as an AnnotatedConst bundling the
 * field, its annotation instance and its current static value.
 */
package com.prilalix.frame.core.utils;

import com.prilalix.frame.core.dto.AnnotatedConst;
import com.prilalix.frame.core.exception.FrameException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * @Description: 带注解的常量属性工具
 */
public class AnnotatedConstUtils {

    /**
     * Fields without the annotation are dropped before any reflective read. The result is in the
     * order returned by getFields, which is not guaranteed.
     */
    public static <T, A extends Annotation> List<AnnotatedConst<T, A>> getAnnotatedConstList(Class<?> targetClass, Class<T> constClass, Class<A> annotationClass) {
        return getConstFields(targetClass, constClass).stream()
                .filter(it -> it.getAnnotation(annotationClass) != null)
                .map(it -> {
                    try {
                        it.setAccessible(true);

                        AnnotatedConst<T, A> annotatedConst = new AnnotatedConst<>();
                        annotatedConst.setField(it);
                        annotatedConst.setAnnotation(it.getAnnotation(annotationClass));
                        // A null receiver works because only static fields reach this point. The
                        // cast is unchecked but matches, since the field type equals constClass.
                        annotatedConst.setValue((T) it.get(null));

                        return annotatedConst;
                    } catch (IllegalAccessException e) {
                        // The checked reflection failure is rethrown as a FrameException, so
                        // callers need no try block.
                        throw FrameException.of("获取属性失败:" + e.getMessage(), e);
                    }
                }).collect(Collectors.toList());
    }

    private static List<Field> getConstFields(Class<?> clazz, Class<?> fieldType) {
        return Arrays.stream(clazz.getFields())
                .filter(it -> Modifier.isStatic(it.getModifiers()))
                .filter(it -> Modifier.isFinal(it.getModifiers()))
                .filter(it -> it.getType() == fieldType)
                .collect(Collectors.toList());
    }
}
