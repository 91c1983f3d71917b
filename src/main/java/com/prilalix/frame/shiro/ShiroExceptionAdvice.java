/*
 * Turns Shiro exceptions thrown by controllers into Ret bodies whose code doubles as a message key
 * resolved through MessageSdk. Spring picks the handler for the closest matching exception type.
 * The subclass handlers therefore win over AuthorizationException and the ShiroException
 * catch-all, and highest precedence puts this advice ahead of other advice for these types.
 */
package com.prilalix.frame.shiro;

import com.prilalix.frame.core.MessageSdk;
import com.prilalix.frame.core.Ret;

import org.apache.shiro.ShiroException;
import org.apache.shiro.authc.ExpiredCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.UnauthenticatedException;
import org.apache.shiro.authz.UnauthorizedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE)
public class ShiroExceptionAdvice {
    private static final Logger log = LoggerFactory.getLogger(ShiroExceptionAdvice.class);

    @Autowired
    private MessageSdk messageSdk;

    @ExceptionHandler(AuthorizationException.class)
    public Ret<?> authorization(AuthorizationException e){
        return getRet("401");
    }

    @ExceptionHandler(UnauthorizedException.class)
    public Ret<?> shiro(UnauthorizedException e){
        // A subject lacking a required role or permission maps to 403, while missing or expired
        // authentication maps to 401.
        return getRet("403");
    }

    @ExceptionHandler(ExpiredCredentialsException.class)
    public Ret<?> expired(ExpiredCredentialsException e){
        return getRet("401");
    }

    @ExceptionHandler(UnauthenticatedException.class)
    public Ret<?> shiro(UnauthenticatedException e) {
        log.info("shiro验证异常:" + e.getClass().getName() + e.getMessage());
        return getRet("401");
    }

    @ExceptionHandler(LockedAccountException.class)
    public Ret<?> lockedAccountException(LockedAccountException e) {
        // The codes here are message keys carried in the body; this advice sets no HTTP status.
        return getRet("sys.login.disabled");
    }


    @ExceptionHandler(ShiroException.class)
    public Ret<?> shiro(ShiroException e) {
        log.info("shiro异常:" + e.getMessage());
        return getRet("sys.login.exception");
    }

    /**
     * The code serves as both the Ret code and the message key, and args are forwarded as message
     * arguments.
     */
    private Ret<?> getRet(String code, Object... args){
        String msg = messageSdk.getMsg(code, args);
        return new Ret<>().setCode(code).setMsg(msg);
    }

}
