/*
 * Lists the states a WeChat Pay record can take, each with a display text and a string code. JPA
 * auto-applies the nested converter to every WechatPayStatus attribute.
 */
package com.prilalix.frame.wx.pay.entity;

import com.prilalix.frame.jpa.dto.IEnum;

import javax.persistence.Converter;

public enum WechatPayStatus implements IEnum {
    UNPAID("未支付","0"),
    PAID("已支付","1"),
    CLOSE("交易关闭","2"),
    ERROR("出错","-1");

    private String text;
    private String value;
    WechatPayStatus(String text,String value){
        this.text = text;
        this.value = value;
    }

    /**
     * Returns the constant name, for example PAID, rather than its code "1".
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
    public static class InnerConverter extends IEnum.InnerConverter<WechatPayStatus> {

    }
}
