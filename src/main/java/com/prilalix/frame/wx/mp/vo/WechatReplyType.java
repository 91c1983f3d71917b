/*
 * Occasions that trigger a reply: the default case, a new or returning follower, or a message the
 * user sent. Each has a label and a string code from "0" to "3".
 */
package com.prilalix.frame.wx.mp.vo;

import com.prilalix.frame.jpa.ienum.IEnum;

import javax.persistence.Converter;

public enum WechatReplyType implements IEnum {
    DEFAULT("默认回复", "0"),
    SUBSCRIBE_NEW("新用户关注", "1"),
    SUBSCRIBE_OLD("老用户关注", "2"),
    USER_SEND("用户发送的消息", "3");

    private String text;
    private String value;

    WechatReplyType(String text, String value) {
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
     * Declared with autoApply, so JPA applies this converter to every entity attribute of this
     * type.
     */
    @Converter(autoApply = true)
    public static class InnerConverter extends IEnum.InnerConverter<WechatReplyType> {
    }
}
