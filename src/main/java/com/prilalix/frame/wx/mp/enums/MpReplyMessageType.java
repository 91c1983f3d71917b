/*
 * Enumerates the content kinds a stored reply can take. Each constant pairs a display label with a
 * string code from "0" to "4". The nested converter is marked autoApply, so JPA applies it to
 * every entity attribute of this type.
 */
package com.prilalix.frame.wx.mp.enums;

import com.prilalix.frame.jpa.dto.IEnum;

import javax.persistence.Converter;

public enum MpReplyMessageType implements IEnum {
    /** Text */
    TEXT("文本", "0"),
    /** News */
    NEWS("图文", "1"),
    /** Image */
    IMAGE("图片", "2"),
    /** Video */
    VIDEO("视频", "3"),
    /** Voice */
    VOICE("语音", "4");

    private String text;
    private String value;

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String getValue() {
        return value;
    }

    MpReplyMessageType(String text, String value) {
        this.text = text;
        this.value = value;
    }

    /**
     * Empty subclass that gives the generic IEnum converter a concrete type argument JPA can
     * register.
     */
    @Converter(autoApply = true)
    public static class InnerConverter extends IEnum.InnerConverter<MpReplyMessageType>{

    }
}
