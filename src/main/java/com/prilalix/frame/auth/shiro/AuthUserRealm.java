/*
 * Shiro realm that accepts only AuthUserToken and takes both identity and granted roles and
 * permissions straight from the AuthUser carried in the token, with no lookup of its own.
 * Authentication wraps that user as principal and credentials, and authorization later reads roles
 * and string permissions back from the primary principal.
 */
package com.prilalix.frame.auth.shiro;

import com.prilalix.frame.auth.dto.AuthUser;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

public class AuthUserRealm extends AuthorizingRealm {

    @Override
    public boolean supports(AuthenticationToken token) {
        // Other token types are skipped by this realm and left to any other configured realms.
        return token instanceof AuthUserToken;
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authenticationToken) {

        // The AuthUser object is used as both principal and credentials, so the credential check
        // compares the token's user with the same object, with no password stored anywhere.
        AuthUser authUser = (AuthUser) authenticationToken.getCredentials();
        return new SimpleAuthenticationInfo(authUser, authUser, getClass().getSimpleName());
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        // Works because doGetAuthenticationInfo stored the AuthUser as principal. Roles and
        // permissions are read from that object as it was at login.
        AuthUser authUser = (AuthUser) principals.getPrimaryPrincipal();
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        info.setRoles(authUser.getRoles());
        info.setStringPermissions(authUser.getPermissions());

        return info;
    }
}
