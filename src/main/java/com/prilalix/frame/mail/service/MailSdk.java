package com.prilalix.frame.mail.service;

/**
 * 邮件发送接口, the application may replace the default implementation with its own bean.
 */
public interface MailSdk {

    /**
     * 邮件发送
     *
     * @param to      发送对象
     * @param subject 邮件主题
     * @param context 邮件内容
     */
    void send(String to, String subject, String context);

}
