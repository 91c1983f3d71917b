/*
 * Receives WeChat Pay's XML payment notifications, parses them with WxPayService, and passes
 * successful payments to WechatPaySdk.confirmPaid for settlement.
 */
package com.prilalix.frame.wx.pay;

import com.github.binarywang.wxpay.bean.notify.WxPayNotifyResponse;
import com.github.binarywang.wxpay.bean.notify.WxPayOrderNotifyResult;
import com.github.binarywang.wxpay.exception.WxPayException;
import com.github.binarywang.wxpay.service.WxPayService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "微信支付")
@RestController
@RequestMapping("/callback/wechat/pay")
public class WechatPayCallbackApi {
    private static final Logger log = LoggerFactory.getLogger(WechatPayCallbackApi.class);


    @Autowired
    private WxPayService wxPayService;
    @Autowired
    private WechatPaySdk wechatPaySdk;

    @ApiOperation(value = "微信支付通知消息", notes = "微信支付通知消息。")
    @PostMapping(produces = "application/xml; charset=UTF-8")
    public String pay(@RequestBody String xmlData) throws WxPayException {
        // A parse failure throws WxPayException out of the method, so no success reply is
        // returned.
        WxPayOrderNotifyResult result = this.wxPayService.parseOrderNotifyResult(xmlData);
        // Only a SUCCESS result code settles the order. Other codes are still acknowledged below.
        if ("SUCCESS".equals(result.getResultCode())) {
            this.wechatPaySdk.confirmPaid(result.getOutTradeNo(), result.getOpenid(), "微信通知");
        }
        // Success is answered whenever parsing worked. This includes unknown trade numbers and
        // handler errors, which confirmPaid records on the entity rather than throwing, so WeChat
        // gets an acknowledgement.
        return WxPayNotifyResponse.success("SUCCESS");
    }
}
