/*
 * Signs and checks HMAC-SHA256 JSON Web Tokens keyed by a shared password, holding string claims
 * only. sign writes every map entry as a claim; verify checks the signature, requires the named
 * claims, and returns all claims as strings.
 */
package com.prilalix.frame.shiro.utils;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.Verification;
import com.prilalix.frame.core.FrameException;
import com.prilalix.frame.core.utils.Maps;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.Map;

/**
 * JWT工具类
 */
public class JwtUtil {
    /**
     * 生成签名
     *
     * @param data     需要签名的字段
     * @param password 密码
     */
    public static String sign(String password, Map<String, String> data) {
        try {
            JWTCreator.Builder builder = JWT.create();
            // Each entry becomes one string claim; a null map fails here and, like any signing
            // error, is rethrown wrapped in UndeclaredThrowableException.
            data.forEach(builder::withClaim);
            return builder.sign(Algorithm.HMAC256(password));
        } catch (Exception e) {
            throw new UndeclaredThrowableException(e);
        }
    }

    /**
     * 验证参数
     */
    public static Map<String, String> verify(String password, String token, String... params) {
        try {
            //使用密码作为token密钥
            Verification require = JWT.require(Algorithm.HMAC256(password));
            //解密数据
            Map<String, Claim> claims = require.build().verify(token).getClaims();
            //检测必选项是否存在
            String notExistParam = Arrays.stream(params).filter(it -> !claims.containsKey(it)).findAny().orElse(null);
            // Only one missing name is reported; for example, with params a and b and only a
            // present, the message names b.
            if (notExistParam != null) {
                throw new FrameException(String.format("jwt参数[%s]不存在。", notExistParam));
            }
            // Only UnsupportedEncodingException is caught below, so verifier failures and the
            // FrameException above reach the caller unwrapped.
            return Maps.mapValues(claims,it->it.getValue().asString());
        } catch (UnsupportedEncodingException e) {
            throw new UndeclaredThrowableException(e);
        }
    }
}
