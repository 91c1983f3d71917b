/*
 * Produces and checks Base64-encoded digital signatures with java.security.Signature, where
 * signType is a JCA algorithm name such as SHA256withRSA. The String overloads encode the text as
 * UTF-8 and delegate to the byte[] overloads, so the signer and the verifier must agree on that
 * encoding.
 */
package com.prilalix.frame.core.utils;

import java.lang.reflect.UndeclaredThrowableException;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Base64Utils;

public class Signs {
    private static final Logger log = LoggerFactory.getLogger(Signs.class);
    /**
     * 用私钥进行签名
     */
    public static String sign(PrivateKey privateKey, String signType, String data) {
        return sign(privateKey,signType,data.getBytes(StandardCharsets.UTF_8));
    }
    /**
     * 用私钥进行签名
     */
    public static String sign(PrivateKey privateKey, String signType, byte[] data) {
        try {
            Signature signature=Signature.getInstance(signType);
            signature.initSign(privateKey);
            signature.update(data);
            byte[] sign=signature.sign();
            return Base64Utils.encodeToString(sign);
        }catch (Exception e){
            // Any failure, such as an unknown algorithm or an unsuitable key, is rethrown
            // unchecked, so callers need no throws clause.
            throw new UndeclaredThrowableException(e);
        }
    }
    /**
     * 用公钥验证签名
     */
    public static boolean verifySign(PublicKey publicKey, String signType, String data,String signature) {
        return verifySign(publicKey,signType,data.getBytes(StandardCharsets.UTF_8),signature);
    }
    /**
     * 用公钥验证签名
     */
    public static boolean verifySign(PublicKey publicKey, String signType, byte[] data,String signature) {
        try {
            byte[] signData=Base64Utils.decodeFromString(signature);
            Signature sig=Signature.getInstance(signType);
            sig.initVerify(publicKey);
            sig.update(data);
            return sig.verify(signData);
        }catch (Exception e){
            // Malformed Base64, a bad key or an unknown algorithm all end here and yield false,
            // the same result as a signature that does not match.
            log.debug("签名验证失败:"+e.getMessage(),e);
        }
        return false;
    }
}
