/*
 * Around advice for @ApiLock methods: it passes the target method, the annotation's seconds and
 * the current Shiro user's id to ApiFilterServer, and runs the target only if that filter throws
 * nothing.
 */
package com.prilalix.frame.filter.server;

import com.prilalix.frame.shiro.ShiroUser;
import com.prilalix.frame.shiro.web.server.ShiroServer;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class ApiLockAdvice {

    @Autowired
    private ApiFilterServer apiFilterServer;
    @Autowired
    private ShiroServer shiroServer;

    @Around(value = "@annotation(apiLock)")
    public Object interceptor(ProceedingJoinPoint pjp, ApiLock apiLock) throws Throwable {
        MethodSignature signature = (MethodSignature) pjp.getSignature();

        ShiroUser shiroUser = shiroServer.getCurrentShiroUser();

        // With no logged-in user the id is null, which fails the filter's not-blank check with
        // code "401" before the target runs.
        apiFilterServer.filter(signature.getMethod(), apiLock.value(), shiroUser == null ? null
                : shiroUser.getId(), pjp.getArgs());

        // The lock key is never removed here, so it lasts the full period even when the call
        // fails.
        return pjp.proceed();
    }

}
