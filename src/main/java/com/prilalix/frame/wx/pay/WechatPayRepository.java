/*
 * JPA repository for WechatPay. getByOutTradeNo returns null when no row has the given merchant
 * trade number.
 */
package com.prilalix.frame.wx.pay;

import com.prilalix.frame.wx.pay.entity.WechatPay;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.lang.Nullable;

public interface WechatPayRepository extends JpaRepository<WechatPay, String> {

    @Nullable
    WechatPay getByOutTradeNo(String outTradeNo);

}
