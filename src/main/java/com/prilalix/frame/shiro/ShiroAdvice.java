/*
 * Authenticates each controller request from a token cookie before its handler runs. Registered as
 * an interceptor on every path, preHandle records in a thread-local whether the handler is a
 * controller method. Spring MVC calls the @ModelAttribute method after preHandle and before such
 * handlers. That method reads the flag, binds the security manager to the thread and verifies the
 * cookie token through ShiroSdk. It then checks the token's age against ShiroProperties and either
 * refreshes the user and rewrites the cookie, or logs the user straight into the Shiro subject.
 */
package com.prilalix.frame.shiro;

import com.prilalix.frame.core.MessageSdk;
import com.prilalix.frame.core.Ret;
import com.prilalix.frame.shiro.dto.ShiroToken;
import com.prilalix.frame.shiro.dto.ShiroUser;
import com.prilalix.frame.shiro.service.ShiroSdk;

import java.util.Arrays;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@ControllerAdvice
public class ShiroAdvice implements HandlerInterceptor, WebMvcConfigurer {
    private static final Logger log = LoggerFactory.getLogger(ShiroAdvice.class);

    /**
     * Set in preHandle and read in handlerToken; being per-thread, concurrent requests never see
     * each other's value.
     */
    private ThreadLocal<Boolean> isMethod = new ThreadLocal<>();

    @Autowired
    private ShiroProperties properties;
    @Autowired
    private MessageSdk messageSdk;
    @Autowired
    private ShiroSdk shiroSdk;

    @Autowired
    private HttpServletResponse response;
    @Autowired
    private org.apache.shiro.mgt.SecurityManager securityManager;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(this).addPathPatterns("/**");
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        isMethod.set(handler instanceof HandlerMethod);
        return true;
    }

    @ModelAttribute
    public void handlerToken(HttpServletRequest request){
        // Skips non-method handlers. A null flag, when preHandle did not run, is not FALSE and
        // falls through to the token check.
        if(Boolean.FALSE.equals(isMethod.get())){
            return;
        }
        // SecurityUtils.getSubject in flushAndBind needs a security manager on this thread;
        // binding only when absent keeps one already bound.
        if(ThreadContext.getSecurityManager() == null){
            ThreadContext.bind(securityManager);
        }
        try {
            Cookie[] cookies = request.getCookies();
            if(cookies != null){
                // 先绑定token到theadContext
                Arrays.stream(cookies).filter(it -> properties.getTokenName().equals(it.getName())).findAny()
                    .ifPresent(it -> bind(it.getValue()));
            }
        }catch (Exception e){
            // Any failure while verifying or binding is only logged, so the request goes on with
            // no user logged in by this code.
            log.info(String.format("绑定ShiroUser到线程失败:[%s]", e.getMessage()), e);
        }
    }

    private boolean bind(String token){
        final ShiroUser user = shiroSdk.verifyToken(token);
        final long now = System.currentTimeMillis();
        final long expireTime = properties.getExpireTime().toMillis();
        // With the defaults, a token made at time T without remember-me stops binding after T+24h;
        // at T+25h this returns false and nothing is logged in.
        if(!user.isRememberMe() && now > user.getTokenTime() + expireTime){
            // token过期了而且没有记住我，直接返回
            return false;
        }
        final long rememberMeExpireTime = properties.getRememberMeExpireTime().toMillis();
        // Remember-me tokens get the longer window, ten days by default. handlerToken discards the
        // boolean, so false simply means no login happens here.
        if(user.isRememberMe() && now > user.getTokenTime() + rememberMeExpireTime){
            // token过了rememberMe过期时间，返回
            return false;
        }
        // token没过期可以进行权限验证了
        return flushAndBind(user, now);
    }

    private boolean flushAndBind(final ShiroUser user, final long now){
        // 是否需要更新token
        final long alterTokenTime = properties.getAlterTokenTime().toMillis();
        // Both decisions measure from the user's permission time. With the 8 and 10 minute
        // defaults, a permission time 9 minutes old gives flushToken true and flushPermissions
        // false. flushAndLoginByShiroUser is then called with false and the cookie is rewritten.
        final boolean flushToken = now - user.getPermissionTime() > alterTokenTime;
        // 是否需要更新角色权限
        final long alterPermissionsTime = properties.getAlterPermissionsTime().toMillis();
        final boolean flushPermissions = now - user.getPermissionTime() > alterPermissionsTime;
        if(flushToken || flushPermissions){
            // 重新获取权限角色并写入token
            shiroSdk.flushAndLoginByShiroUser(user, flushPermissions);
            // The enabled check comes after the refresh, so it sees the user's state after
            // flushAndLoginByShiroUser; a disabled user gets no new cookie.
            if(!user.isEnabled()){
                // 用户状态无效
                return false;
            }
            // 将新token写入cookie
            shiroSdk.writeTokenToCookie(response, user);
        }else{
            if(!user.isEnabled()){
                // 用户状态无效
                return false;
            }
            // 没有动token权限也没有改，直接绑定
            SecurityUtils.getSubject().login(new ShiroToken(user));
        }
        return true;
    }

    private Ret<?> getRet(String code, Object... args){
        String msg = messageSdk.getMsg(code, args);
        return new Ret<>().setCode(code).setMsg(msg);
    }

}
