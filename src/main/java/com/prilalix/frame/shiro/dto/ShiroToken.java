/*
 * Shiro authentication token that carries a ShiroUser which is already built, returning that same
 * object from the principal, credentials and getShiroUser getters.
 */
package com.prilalix.frame.shiro.dto;

import org.apache.shiro.authc.AuthenticationToken;

public class ShiroToken implements AuthenticationToken {

    private ShiroUser shiroUser;

    public ShiroToken(ShiroUser shiroUser) {
        this.shiroUser = shiroUser;
    }

    @Override
    public ShiroUser getPrincipal() {
        return shiroUser;
    }

    @Override
    public ShiroUser getCredentials() {
        return shiroUser;
    }

    public ShiroUser getShiroUser() {
        return shiroUser;
    }
}
