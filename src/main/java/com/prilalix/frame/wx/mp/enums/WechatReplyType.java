/*
 * Lists the situations a reply answers (default, new follower, returning follower, or a message
 * the user sent), each with a Chinese label and a distinct string code.
 */
package com.prilalix.frame.wx.mp.enums;

import com.prilalix.frame.jpa.dto.IEnum;

import javax.persistence.Converter;

public enum WechatReplyType implements IEnum {
    DEFAULT("默认回复", "0"),
    SUBSCRIBE_NEW("新用户关注", "1"),
    SUBSCRIBE_OLD("老用户关注", "2"),
    USER_SEND("用户发送的消息", "3");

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

    WechatReplyType(final String text, final String value) {
        this.text = text;
        this.value = value;
    }

    /**
     * With autoApply, JPA converts every entity attribute of this enum through this class.
     */
    @Converter(autoApply = true)
    public static class InnerConverter extends IEnum.InnerConverter<WechatReplyType> {
    }
}
