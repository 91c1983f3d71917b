/*
 * Shiro token that carries an already-built AuthUser as both its principal and its credentials,
 * for use with AuthUserRealm.
 */
package com.prilalix.frame.auth.shiro;

import com.prilalix.frame.auth.dto.AuthUser;

import org.apache.shiro.authc.AuthenticationToken;

public class AuthUserToken implements AuthenticationToken {

    /**
     * The same instance is returned by both getters.
     */
    private AuthUser authUser;

    public AuthUserToken(AuthUser authUser) {
        this.authUser = authUser;
    }

    @Override
    public AuthUser getPrincipal() {
        return authUser;
    }

    @Override
    public AuthUser getCredentials() {
        return authUser;
    }
}
