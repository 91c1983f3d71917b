/*
 * Lists the WeChat Pay payment kinds, each with a display text and a string code. JPA auto-applies
 * the nested converter to every WechatPayType attribute.
 */
package com.prilalix.frame.wx.pay.entity;

import com.prilalix.frame.jpa.dto.IEnum;

import javax.persistence.Converter;

public enum WechatPayType implements IEnum {
    JSAPI("公众号支付","0"),
    NATIVE("扫码支付","1"),
    APP("APP","2"),
    MWEB("H5支付","3");

    private String text;
    private String value;

    WechatPayType(String text,String value){
        this.text = text;
        this.value = value;
    }

    /**
     * Returns the constant name, for example NATIVE, rather than its code "1".
     */
    public String getApiValue() {
        return name();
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
    public static class InnerConverter extends IEnum.InnerConverter<WechatPayType> {

    }
}
