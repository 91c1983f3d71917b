/*
 * Authenticates and authorizes ShiroToken logins without any lookup. The ShiroUser carried by the
 * token becomes the principal, and that user's own role and permission sets become its
 * authorization info.
 */
package com.prilalix.frame.shiro;

import com.prilalix.frame.shiro.dto.ShiroToken;
import com.prilalix.frame.shiro.dto.ShiroUser;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.springframework.stereotype.Component;

/**
 * 基于ShiroToken的认证与授权Realm，角色和权限取自ShiroUser
 */
@Component
public class ShiroUserRealm extends AuthorizingRealm{

    @Override
    public boolean supports(AuthenticationToken token) {
        // Other token types are refused, so this realm handles only logins made with ShiroToken,
        // such as those from ShiroAdvice.
        return token instanceof ShiroToken;
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authenticationToken) {
        ShiroUser shiroUser = (ShiroUser) authenticationToken.getCredentials();
        // The same ShiroUser object is stored as both principal and credentials, and the realm
        // name is the class's simple name.
        return new SimpleAuthenticationInfo(shiroUser, shiroUser, getClass().getSimpleName());
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        // 获取当前登录的ShiroUser
        ShiroUser shiroUser = (ShiroUser) principals.getPrimaryPrincipal();
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        //当前用户的角色和权限
        info.setRoles(shiroUser.roleSet());
        info.setStringPermissions(shiroUser.permissionSet());
        return info;
    }


}
