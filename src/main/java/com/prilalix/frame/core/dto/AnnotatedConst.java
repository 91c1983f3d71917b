/*
 * Pairs a reflected field with an annotation of type A and with the field's value of type T.
 */
package com.prilalix.frame.core.dto;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

import lombok.Data;

/**
 * 带注解的常量：常量属性、其注解和值
 */
@Data
public class AnnotatedConst<T, A extends Annotation> {
    private Field field;
    private A annotation;
    private T value;
}
