package com.prilalix.frame.auth.confiuration;

import com.prilalix.frame.auth.shiro.AuthUserRealm;

import org.apache.shiro.authz.Authorizer;
import org.apache.shiro.authz.ModularRealmAuthorizer;
import org.apache.shiro.spring.web.config.DefaultShiroFilterChainDefinition;
import org.apache.shiro.spring.web.config.ShiroFilterChainDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 认证模块配置：Shiro 的 Realm 与过滤链
 * <p>
 * Shiro 的会话即 HTTP 会话（由 RedissonSessionConfiguration 存入 Redis），登录返回的 token 即会话id
 * </p>
 */
@Configuration
public class AuthAutoConfiguration {

    @Bean
    public AuthUserRealm authUserRealm() {
        // Exposed as a bean so the Shiro starter picks it up as the realm for the security
        // manager.
        return new AuthUserRealm();
    }

    /**
     * Realm 本身即 Authorizer，starter 因此不再提供名为 authorizer 的 bean，而 securityManager 按此名查找
     */
    @Bean
    public Authorizer authorizer() {
        return new ModularRealmAuthorizer();
    }

    /**
     * 过滤链放行所有路径（starter 默认全部要求 authc）；是否登录、权限由 @RequiresUser 等注解及 AuthSdk.current() 判定
     */
    @Bean
    public ShiroFilterChainDefinition shiroFilterChainDefinition() {
        DefaultShiroFilterChainDefinition definition = new DefaultShiroFilterChainDefinition();
        // anon lets every request through the filter, so an endpoint without an auth annotation or
        // AuthSdk check is open to anyone.
        definition.addPathDefinition("/**", "anon");
        return definition;
    }
}
