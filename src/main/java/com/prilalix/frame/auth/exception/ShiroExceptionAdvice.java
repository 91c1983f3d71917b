/*
 * Turns Shiro exceptions that escape controllers into Ret bodies, each holding a code and the
 * message MessageUtils resolves for that same code. Highest precedence lets these handlers win
 * over other advice for these types. Spring picks the handler with the closest exception type. So
 * UnauthorizedException (403), UnauthenticatedException, ExpiredCredentialsException and
 * LockedAccountException each reach their own method, other AuthorizationException subtypes fall
 * to authorization, and any remaining ShiroException goes to the last handler.
 */
package com.prilalix.frame.auth.exception;

import com.prilalix.frame.core.dto.Ret;
import com.prilalix.frame.core.utils.MessageUtils;

import org.apache.shiro.ShiroException;
import org.apache.shiro.authc.ExpiredCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.UnauthenticatedException;
import org.apache.shiro.authz.UnauthorizedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@SuppressWarnings("UnusedReturnValue")
@RestControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE)
public class ShiroExceptionAdvice {
	private static final Logger log = LoggerFactory.getLogger(ShiroExceptionAdvice.class);

	/**
	 * 没有登陆的异常
	 * 
	 * @param e AuthorizationException
	 * @return Ret
	 */
	@ExceptionHandler(AuthorizationException.class)
	public Ret<?> authorization(AuthorizationException e) {
		// Reached by AuthorizationException subtypes that have no handler of their own; nothing is
		// logged here.
		return getRet("401");
	}

	/**
	 * 没有权限的异常
	 * 
	 * @param e UnauthorizedException
	 * @return Ret
	 */
	@ExceptionHandler(UnauthorizedException.class)
	public Ret<?> shiro(UnauthorizedException e) {
		return getRet("403");
	}

	/**
	 * 登录过期
	 * 
	 * @param e ExpiredCredentialsException
	 * @return Ret
	 */
	@ExceptionHandler(ExpiredCredentialsException.class)
	public Ret<?> expired(ExpiredCredentialsException e) {
		return getRet("401");
	}

	/**
	 * 用户未登录
	 * 
	 * @param e UnauthenticatedException
	 * @return Ret
	 */
	@ExceptionHandler(UnauthenticatedException.class)
	public Ret<?> shiro(UnauthenticatedException e) {
		// The class name and the message are joined with no separator between them.
		log.info("shiro验证异常:" + e.getClass().getName() + e.getMessage());
		return getRet("401");
	}

	/**
	 * 用户被锁定
	 *
	 * @param e LockedAccountException
	 * @return Ret
	 */
	@ExceptionHandler({LockedAccountException.class})
	public Ret<?> lockedAccountException(LockedAccountException e) {
		return getRet("sys.login.disabled");
	}

	/**
	 * 其他的shiro异常
	 * 
	 * @param e ShiroException
	 * @return Ret
	 */
	@ExceptionHandler(ShiroException.class)
	public Ret<?> shiro(ShiroException e) {
		log.info("shiro异常:" + e.getMessage());
		return getRet("sys.login.exception");
	}

	/**
	 * The code serves both as the message key and as the returned code, so "401" is looked up and
	 * also returned; no caller here passes args.
	 */
	private Ret<?> getRet(String code, Object... args) {
		String msg = MessageUtils.getMsg(code, args);
		return new Ret<>().setCode(code).setMsg(msg);
	}
}
