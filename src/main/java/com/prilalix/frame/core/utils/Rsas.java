/*
 * Loads RSA public and private keys either from encoded key bytes or from a resource holding those
 * bytes as Base64 text. The resource overloads read the resource, Base64-decode it and hand the
 * result to the byte-array overloads, which parse it with one shared RSA KeyFactory. Parse and I/O
 * failures are rethrown unchecked as UndeclaredThrowableException.
 */
package com.prilalix.frame.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import jodd.exception.UncheckedException;

/** rsa密钥工具类 */
public class Rsas {

    private static final KeyFactory keyFactory;

    static {
        try {
            // Created once at class load; if RSA were unavailable the UncheckedException would
            // fail class initialization, and every later use of the class would fail with it.
            keyFactory = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            throw new UncheckedException(e);
        }
    }

    /**
     * 获取公钥
     * @param resourcePath 资源路径
     * @return 公钥
     */
    public static RSAPublicKey getPublicKey(String resourcePath) {
        // The resource content is Base64-decoded before parsing, so it must hold encoded text
        // rather than raw key bytes.
        return getPublicKey(org.springframework.util.Base64Utils.decode(getBytes(resourcePath)));
    }

    /**
     * 获取公钥
     * @param bytes 公钥字节数组
     * @return 公钥
     */
    public static RSAPublicKey getPublicKey(byte[] bytes) {
        try {
            //通过X509编码的Key指令获得公钥对象
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(bytes);
            // The bytes must form an X.509 SubjectPublicKeyInfo structure; anything else raises
            // InvalidKeySpecException, rethrown unchecked below.
            return (RSAPublicKey) keyFactory.generatePublic(keySpec);
        } catch (InvalidKeySpecException e) {
            throw new UndeclaredThrowableException(e);
        }
    }

    /**
     * 获取私钥
     * @param resourcePath 资源路径
     * @return 私钥
     */
    public static RSAPrivateKey getPrivateKey(String resourcePath) {
        return getPrivateKey(org.springframework.util.Base64Utils.decode(getBytes(resourcePath)));
    }

    /**
     * 获取私钥
     * @param bytes 私钥字节数组
     * @return 私钥
     */
    public static RSAPrivateKey getPrivateKey(byte[] bytes) {
        try {
            // Expects PKCS#8 encoding; a key in the older PKCS#1 RSA form is rejected with
            // InvalidKeySpecException.
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(bytes);
            return (RSAPrivateKey) keyFactory.generatePrivate(keySpec);
        } catch (InvalidKeySpecException e) {
            throw new UndeclaredThrowableException(e);
        }
    }

    private static byte[] getBytes(String resourcePath) {
        try {
            // try-with-resources closes the stream even when reading fails.
            try (InputStream inputStream = ResourceUtils.getInputStream(resourcePath)) {
                // Reads to the end, whatever available() reports.
                return inputStream.readAllBytes();
            }
        } catch (IOException e) {
            throw new UndeclaredThrowableException(e);
        }
    }
}
