/*
 * Base for beans that run business logic once a payment is confirmed. WechatPaySdk finds each one
 * by its name, which must be unique.
 */
package com.prilalix.frame.wx.pay;

import com.prilalix.frame.wx.pay.entity.WechatPay;

public abstract class WechatPayHandler {
    protected String name;

    public WechatPayHandler(String name) {
        this.name = name;
    }

    protected abstract void handlePaid(WechatPay wechatPay);

    public String getName() {
        return this.name;
    }
}
