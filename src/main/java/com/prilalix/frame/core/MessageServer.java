/*
 * Message lookup contract keyed by code and arguments; the locale-free variant always resolves in
 * Locale.CHINA.
 */
package com.prilalix.frame.core;

import java.util.Locale;

public interface MessageServer {
    /**
     * 获取消息
     */
    default String getMsg(String code, Object... args) {
        return getMsg(Locale.CHINA, code, args);
    }

    String getMsg(Locale locale, String code, Object... args);
}
