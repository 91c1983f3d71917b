/*
 * Around advice for methods annotated with DefaultAsc or DefaultDesc that supplies a default
 * ordering when the caller gave none. Each interceptor passes the annotation's property names and
 * its direction to handleArgs. handleArgs rewrites unsorted Pageable or Sort arguments, and the
 * intercepted method then proceeds with the adjusted arguments.
 */
package com.prilalix.frame.jpa.advice;

import com.prilalix.frame.jpa.annotation.DefaultAsc;
import com.prilalix.frame.jpa.annotation.DefaultDesc;

import java.lang.annotation.Annotation;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class DefaultSortAdvice {

    @Around(value = "@annotation(defaultAsc)")
    public Object interceptor(ProceedingJoinPoint pjp, DefaultAsc defaultAsc) throws Throwable {
        Object[] args = handleArgs(pjp, defaultAsc.value(), Sort.Direction.ASC);
        return pjp.proceed(args);
    }

    @Around(value = "@annotation(defaultDesc)")
    public Object interceptor(ProceedingJoinPoint pjp, DefaultDesc defaultDesc) throws Throwable {
        Object[] args = handleArgs(pjp, defaultDesc.value(), Sort.Direction.DESC);
        return pjp.proceed(args);
    }

    private <T extends Annotation> T getAnnotation(ProceedingJoinPoint pjp, Class<T> clazz) {
        MethodSignature signature = (MethodSignature) pjp.getSignature();
        T annotation = signature.getMethod().getAnnotation(clazz);
        if (annotation != null) {
            return annotation;
        }
        return pjp.getTarget().getClass().getAnnotation(clazz);
    }

    /**
     * Parameters are matched by declared type with ==, so only parameters declared exactly as
     * Pageable or Sort are rewritten. The argument array is changed in place and returned for
     * proceed.
     */
    private Object[] handleArgs(ProceedingJoinPoint pjp, String[] property, Sort.Direction direction) {
        MethodSignature signature = (MethodSignature) pjp.getSignature();
        Class[] parameterTypes = signature.getParameterTypes();

        Object[] args = pjp.getArgs();
        for (int i = 0; i < parameterTypes.length; i++) {
            Class<?> type = parameterTypes[i];
            Object arg = args[i];
            // A null Pageable is left alone. An unsorted one becomes a PageRequest with the same
            // page and size, e.g. page 2 size 20 sorted by the annotated properties.
            if (type == Pageable.class && arg != null) {
                Pageable old = (Pageable) arg;
                if (old.getSort() == null || old.getSort().isUnsorted()) {
                    args[i] = PageRequest.of(old.getPageNumber(), old.getPageSize(), direction, property);
                }
            } else if (type == Sort.class) {
                Sort old = (Sort) arg;
                if (old == null || old.isUnsorted()) {
                    args[i] = Sort.by(direction, property);
                }
            }
        }
        return args;
    }
}
