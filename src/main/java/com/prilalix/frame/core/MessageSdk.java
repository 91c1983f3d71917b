package com.prilalix.frame.core;

import java.util.Locale;

import org.springframework.context.i18n.LocaleContextHolder;

public interface MessageSdk {
    /**
     * 获取 i18n 是信息
     *
     * @param code 信息的 key
     * @param args 参数
     */
    default String getMsg(String code, Object... args) {
        // Resolves with the current request's locale from LocaleContextHolder.
        return getMsg(LocaleContextHolder.getLocale(), code, args);
    }

    /**
     * 获取 i18n 是信息
     *
     * @param code 信息的 key
     * @param args 参数
     */
    String getMsg(Locale locale, String code, Object... args);
}
