/*
 * Enumerates the occasions a stored reply is meant for: default, subscription by a new or
 * returning user, and a user-sent message. Each constant pairs a label with a string code. Its
 * autoApply converter handles every JPA attribute of this type.
 */
package com.prilalix.frame.wx.mp.enums;

import com.prilalix.frame.jpa.dto.IEnum;

import javax.persistence.Converter;

public enum MpReplyType implements IEnum {

    /** 默认回复类型 */
    DEFAULT("默认回复", "0"),
    /** 新用户关注回复类型 */
    SUBSCRIBE_NEW("新用户关注", "1"),
    /** 老用户关注回复类型 */
    SUBSCRIBE_OLD("老用户关注", "2"),
    /** 用户发送的消息回复类型 */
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

    MpReplyType(String text, String value) {
        this.text = text;
        this.value = value;
    }

    /**
     * Binds the generic IEnum converter to this enum so JPA can discover it.
     */
    @Converter(autoApply = true)
    public static class InnerConverter extends IEnum.InnerConverter<MpReplyType>{

    }
}
