/*
 * Plugs an example business step into WeChat Pay. The handler registers under one order name, and
 * when a payment for that order is reported as paid it logs the trade number and the amount.
 */
package com.prilalix.example;

import com.prilalix.frame.wx.pay.WechatPayHandler;
import com.prilalix.frame.wx.pay.entity.WechatPay;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 示例支付处理者：订单名 example 的微信支付到账后在此处理业务（示例只记日志）
 */
@Component
public class ExamplePayHandler extends WechatPayHandler {
    private static final Logger log = LoggerFactory.getLogger(ExamplePayHandler.class);

    public ExamplePayHandler() {
        super("example");
    }

    @Override
    protected void handlePaid(WechatPay wechatPay) {
        log.info("订单[{}]已支付{}元", wechatPay.getOutTradeNo(), wechatPay.getAmount());
    }
}
