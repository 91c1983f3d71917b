/*
 * Before each @ApiLock method runs, claims a per-user, per-method lock through ApiFilterSdk.filter
 * for the annotation's period; if filter throws, the method is not invoked.
 */
package com.prilalix.frame.filter.sdk;

import com.prilalix.frame.auth.dto.AuthUser;
import com.prilalix.frame.auth.service.AuthSdk;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * bean名与filter/server中的同名类区分
 */
@Aspect
@Component("apiLockSdkAdvice")
public class ApiLockAdvice {
    @Autowired
    private ApiFilterSdk apiFilterSdk;
    @Autowired
    private AuthSdk authSdk;

    @Around(value ="@annotation(apiLock)")
    public Object interceptor(ProceedingJoinPoint pjp, ApiLock apiLock) throws Throwable {
        MethodSignature signature = (MethodSignature) pjp.getSignature();
        AuthUser authUser = authSdk.getAuthUser();
        // Without a logged-in user the id passed is null, leaving ApiFilterSdk's blank check to
        // decide the call.
        apiFilterSdk.filter(signature.getMethod(), apiLock.value(), authUser == null ? null : authUser.getId(),pjp.getArgs());
        return pjp.proceed();
    }
}
