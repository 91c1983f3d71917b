/*
 * Lists the kinds of reply message, each carrying a Chinese display label and a numeric-string
 * code, which are exposed through IEnum's getText and getValue.
 */
package com.prilalix.frame.wx.mp.enums;

import com.prilalix.frame.jpa.dto.IEnum;

import javax.persistence.Converter;

public enum WechatReplyMessageType implements IEnum {
    TEXT("文本", "0"),
    NEWS("图文", "1"),
    IMAGE("图片", "2"),
    VIDEO("视频", "3"),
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

    WechatReplyMessageType(final String text, final String value) {
        this.text = text;
        this.value = value;
    }

    /**
     * autoApply makes JPA use this converter for every entity attribute of this enum type, with no
     * per-field annotation needed.
     */
    @Converter(autoApply = true)
    public static class InnerConverter extends IEnum.InnerConverter<WechatReplyMessageType> {
    }
}
