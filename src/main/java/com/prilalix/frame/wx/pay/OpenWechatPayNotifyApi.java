/*
 * Handles WeChat Pay order-result callbacks. WxPayService parses the raw XML, and a SUCCESS result
 * marks the order paid through WechatPaySdk using its out-trade number and the payer openid. A
 * success acknowledgement is then returned to the platform.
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

@Api(tags = "微信通知")
@RestController
@RequestMapping("/open/wechat/pay")
public class OpenWechatPayNotifyApi {
    private static final Logger log = LoggerFactory.getLogger(OpenWechatPayNotifyApi.class);

    @Autowired
    private WxPayService wxPayService;
    @Autowired
    private WechatPaySdk wechatPaySdk;

    @ApiOperation(value = "微信支付通知消息", notes = "微信支付通知消息。")
    @PostMapping(produces = "application/xml; charset=UTF-8")
    public String pay(@RequestBody String xmlData) throws WxPayException {
        // A WxPayException thrown while parsing propagates out of the method, so no
        // acknowledgement is written for a body that fails to parse.
        WxPayOrderNotifyResult result = wxPayService.parseOrderNotifyResult(xmlData);
        // Only the result code SUCCESS confirms payment, and any other code falls through without
        // calling the SDK.
        if ("SUCCESS".equals(result.getResultCode())) {
            wechatPaySdk.confirmPaid(result.getOutTradeNo(), result.getOpenid(), "微信通知");
        }
        // The acknowledgement is success even when the result code was not SUCCESS, so those
        // notifications are answered without any order change.
        return WxPayNotifyResponse.success("SUCCESS");
    }
}
