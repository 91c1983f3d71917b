/*
 * Sends a plain-text mail. The sender comes from Spring Boot's mail properties, and the recipient,
 * subject and body come from the caller.
 */
package com.prilalix.frame.mail.service.impl;

import com.prilalix.frame.mail.service.MailSdk;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.mail.MailProperties;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;

/**
 * 默认的邮件发送实现：经 JavaMailSender 发送纯文本邮件，发件人为 spring.mail.username
 */
public class MailSdkImpl implements MailSdk {

    /**
     * Field injection means the instance works only when it is created as a Spring bean.
     */
    @Autowired
    private JavaMailSender mailSender;

    @Autowired
    private MailProperties mailProperties;

    @Override
    public void send(String to, String subject, String context) {
        SimpleMailMessage message = new SimpleMailMessage();
        message.setFrom(mailProperties.getUsername());
        message.setTo(to);
        message.setSubject(subject);
        message.setText(context);
        // Delivery errors from JavaMailSender reach the caller as runtime exceptions.
        mailSender.send(message);
    }
}
