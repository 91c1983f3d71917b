/*
 * Lists the sexes, each as display text plus a stored string value, and lets JPA map the enum
 * column automatically.
 */
package com.prilalix.frame.auth.enums;

import com.prilalix.frame.jpa.dto.IEnum;

import javax.persistence.Converter;

/**
 * 性别，value 与微信的性别值一致：0 未知，1 男，2 女
 */
public enum Sex implements IEnum {
    /** 未知 */
    UNKNOWN("未知", "0"),
    /** 男 */
    MAN("男", "1"),
    /** 女 */
    WOMAN("女", "2");

    private String text;
    private String value;

    Sex(String text, String value) {
        this.text = text;
        this.value = value;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Converter(autoApply = true)
    public static class InnerConverter extends IEnum.InnerConverter<Sex> {

    }
}
