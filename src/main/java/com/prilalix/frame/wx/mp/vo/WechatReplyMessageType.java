/*
 * Kinds of reply message content. Each has a Chinese label and a string code from "0" to "4",
 * exposed through IEnum.
 */
package com.prilalix.frame.wx.mp.vo;

import com.prilalix.frame.jpa.ienum.IEnum;

import javax.persistence.Converter;

public enum WechatReplyMessageType implements IEnum {
    TEXT("文本", "0"),
    NEWS("图文", "1"),
    IMAGE("图片", "2"),
    VIDEO("视频", "3"),
    VOICE("语音", "4");

    private String text;
    private String value;

    WechatReplyMessageType(String text, String value) {
        this.text = text;
        this.value = value;
    }

    @Override
    public String getText() {
        return this.text;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    /**
     * Declared with autoApply, so JPA uses this converter for every entity attribute of this enum
     * type without a per-field annotation.
     */
    @Converter(autoApply = true)
    public static class InnerConverter extends IEnum.InnerConverter<WechatReplyMessageType> {
    }
}
