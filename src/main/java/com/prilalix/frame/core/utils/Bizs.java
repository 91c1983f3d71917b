/*
 * Validates business conditions and turns failures into BizException, which carries an error code
 * and a message text resolved for that code. Every assert method reduces to assertTrue, which
 * throws through throwMsg, and throwMsg fetches the message from the MessageSdk supplied by
 * MessageUtils. The value-returning asserts hand back their argument, so a check and its use fit
 * in one expression.
 */
package com.prilalix.frame.core.utils;

import com.prilalix.frame.core.exception.BizException;
import com.prilalix.frame.core.MessageSdk;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Contract;

/**
 * 业务验证类
 */
public class Bizs {

    /**
     * The Contract annotation tells IDE analysis that this method never returns normally; the
     * throw below is what enforces it.
     */
    @Contract("_,_ -> fail")
    public static void throwMsg(String code, Object... args) {
        // 获得国际化信息
        throw getMsgException(code, args);
    }

    /**
     * Builds the exception without throwing it, for callers that throw it themselves; the message
     * is resolved at creation, so the message server must be reachable then.
     */
    public static BizException getMsgException(String code, Object... args) {
        MessageSdk messageSdk = MessageUtils.getMessageServer();
        String msg = messageSdk.getMsg(code, args);
        return new BizException(code, msg);
    }

    /**
     * 要求表达式为真。
     *
     * @param express 表达式
     * @param code    错误码
     * @param args    参数
     */
    public static void assertTrue(Boolean express, String code, Object... args) {
        // A null Boolean counts as false, so it fails.
        if (express == null || !express) {
            throwMsg(code, args);
        }
    }

    public static void assertFalse(Boolean express, String code, Object... args) {
        // Null fails here too: assertFalse(null, ...) passes false to assertTrue and throws, so
        // null is neither true nor false for these checks.
        assertTrue(express != null && !express, code, args);
    }

    /**
     * 要求对象相同。
     *
     * @param target 目标
     * @param other  另一个对象
     * @param code   错误码
     * @param args   参数
     */
    public static void assertEquals(Object target, Object other, String code, Object... args) {
        assertTrue(Objects.equals(target, other), code, args);
    }

    public static void assertNotEquals(Object target, Object other, String code, Object... args) {
        assertTrue(!Objects.equals(target, other), code, args);
    }

    /**
     * target.compareTo is called directly, so a null target throws NullPointerException instead of
     * BizException; the same holds for the other Comparable checks below.
     */
    public static <T> void assertGt(Comparable<T> target, T other, String code, Object... args) {
        assertTrue(target.compareTo(other) > 0, code, args);
    }

    public static <T> void assertGe(Comparable<T> target, T other, String code, Object... args) {
        assertTrue(target.compareTo(other) >= 0, code, args);
    }

    public static <T> void assertLt(Comparable<T> target, T other, String code, Object... args) {
        assertTrue(target.compareTo(other) < 0, code, args);
    }

    public static <T> void assertLe(Comparable<T> target, T other, String code, Object... args) {
        assertTrue(target.compareTo(other) <= 0, code, args);
    }

    public static <T> void assertEq(Comparable<T> target, T other, String code, Object... args) {
        assertTrue(target.compareTo(other) == 0, code, args);
    }

    /**
     * 要求target为空。
     *
     * @param target 目标
     * @param code   错误码
     * @param args   参数
     */
    @Contract("!null,_,_ -> fail")
    public static void assertNull(Object target, String code, Object... args) {
        assertTrue(target == null, code, args);
    }

    /**
     * 要求target不为null
     */
    @NotNull
    @Contract("!null,_,_ -> !null; null,_,_ -> fail;")
    public static <T> T assertNotNull(T target, String code, Object... args) {
        assertTrue(target != null, code, args);
        return target;
    }

    /**
     * Chosen over the Object overload when the argument's static type is Optional, so an empty
     * Optional counts as null; a null reference passes too.
     */
    public static void assertNull(Optional<?> target, String code, Object... args) {
        assertTrue(target == null || !target.isPresent(), code, args);
    }

    @NotNull
    @Contract("!null,_,_ -> !null; null,_,_ -> fail;")
    public static <T> T assertNotNull(Optional<T> target, String code, Object... args) {
        // The check runs before get(), so a null or empty Optional throws BizException rather than
        // NullPointerException or NoSuchElementException.
        assertTrue(target != null && target.isPresent(), code, args);
        return target.get();
    }

    /**
     * 要求target不为空字符串
     */
    @NotNull
    @Contract("!null,_,_ -> !null; null,_,_ -> fail;")
    public static String assertNotEmpty(String target, String code, Object... args) {
        assertTrue(StringUtils.isNotEmpty(target), code, args);
        return target;
    }

    public static void assertEmpty(String target, String code, Object... args) {
        assertTrue(StringUtils.isEmpty(target), code, args);
    }

    @NotNull
    @Contract("!null,_,_ -> !null; null,_,_ -> fail;")
    public static <T> Collection<T> assertNotEmpty(Collection<T> target, String code, Object... args) {
        assertTrue(target != null && !target.isEmpty(), code, args);
        return target;
    }

    public static void assertEmpty(Collection<?> target, String code, Object... args) {
        assertTrue(target == null || target.isEmpty(), code, args);
    }

    @NotNull
    @Contract("!null,_,_ -> !null; null,_,_ -> fail;")
    public static String assertNotBlank(String target, String code, Object... args) {
        assertTrue(StringUtils.isNotBlank(target), code, args);
        return target;
    }

    public static void assertBlank(String target, String code, Object... args) {
        assertTrue(StringUtils.isBlank(target), code, args);
    }

    public static void assertIn(Object target, Object[] array, String code, Object... args) {
        // Membership uses equals through a list view of the array, so a null target matches a null
        // element; a null array throws NullPointerException from Arrays.asList.
        assertTrue(Arrays.asList(array).contains(target), code, args);
    }
}
