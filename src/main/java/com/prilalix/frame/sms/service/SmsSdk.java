package com.prilalix.frame.sms.service;

import java.util.Map;

import org.springframework.scheduling.annotation.Async;

/**
 * 短信SDK,为了发送方便,全部采用基于模板和参数的接口
 */
public interface SmsSdk {
    
    /**
     * 以默认签名发送短信，带模板和参数
     *
     * @param template 短信模板
     * @param phones   逗号分隔的字符串，如果有多个，换行也行
     * @param params   参数
     */
    void send(String template, String phones, Map<String, String> params);


    /**
     * 发送短信，带签名+模板+参数
     *
     * @param sign     短信签名
     * @param template 短信模板
     * @param phones   逗号分隔的字符串，如果有多个，换行也行
     * @param params   参数
     */
    void send(String sign, String template, String phones, Map<String, String> params);

    /**
     * 采用默认签名发送短信
     *
     * @param template 短信模板
     * @param phones   逗号分隔的字符串，如果有多个，换行也行
     * @param params   参数
     */
    @Async
    default void post(String template, String phones, Map<String, String> params) {
        // Async only takes effect when called through a Spring proxy with async enabled; a call
        // from inside the same bean runs on the caller's thread.
        send(template,phones,params);
    }

    /**
     * 发送短信，带签名+模板+参数，不阻塞
     *
     * @param sign     短信签名
     * @param template 短信模板
     * @param phones   逗号分隔的字符串，如果有多个，换行也行
     * @param params   参数
     */
    @Async
    default void post(String sign, String template, String phones, Map<String, String> params) {
        // Errors thrown by send here surface in the async executor, not to the caller.
        send(sign,template, phones, params);
    }
    
}
