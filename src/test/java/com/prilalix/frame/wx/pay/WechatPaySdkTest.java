/*
 * Spring Boot integration tests drive WechatPaySdk end to end: each test places orders through the
 * SDK, reads the stored WechatPay rows back through the repository, and checks the remote order
 * through the autowired WxPayService. Payment notices are built as signed XML and posted through
 * MockMvc to the notice URLs, so the signature check, the handler lookup and the status changes
 * are exercised together. CountingHandler is a bean that counts handlePaid calls, which lets the
 * tests prove a notice is acted on only once. Order numbers are random per call, so tests never
 * reuse one another's orders.
 */
package com.prilalix.frame.wx.pay;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.prilalix.frame.core.exception.BizException;
import com.prilalix.frame.core.exception.FrameException;
import com.prilalix.frame.wx.pay.entity.WechatPay;
import com.prilalix.frame.wx.pay.entity.WechatPayStatus;
import com.github.binarywang.wxpay.service.WxPayService;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.transaction.support.TransactionTemplate;

@SpringBootTest
@AutoConfigureMockMvc
class WechatPaySdkTest {
    /**
     * Merchant key that sign() appends as the last "&key=" pair; jsapiParametersAreSigned passes
     * only if it equals the key the SDK signs with.
     */
    private static final String KEY = "stub-mch-key-0123456789abcdefghij";

    @Component
    static class CountingHandler extends WechatPayHandler {
        final AtomicInteger paid = new AtomicInteger();

        CountingHandler() {
            // Orders placed with this handler can be matched back to this bean when a notice
            // arrives; the anonymous "gone" handler below is no bean, and its order ends in ERROR.
            super("test");
        }

        @Override
        protected void handlePaid(WechatPay wechatPay) {
            paid.incrementAndGet();
        }
    }

    @Autowired
    private WechatPaySdk sdk;
    @Autowired
    private WechatPayRepository repository;
    @Autowired
    private CountingHandler handler;
    @Autowired
    private WxPayService wxPayService;
    @Autowired
    private TransactionTemplate tx;
    @Autowired
    private MockMvc mvc;

    /**
     * Returns "T" plus the first 20 hex digits of a random UUID with its dashes removed, 21
     * characters in all, so every call yields a fresh order number.
     */
    private static String no() {
        return "T" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }

    /**
     * Sorts the parameters by key, joins them as k=v with "&", appends the merchant key and
     * upper-cases the MD5 hex digest; for {b=2, a=1} the signed text is "a=1&b=2&key=" followed by
     * KEY.
     */
    private static String sign(Map<String, String> params) {
        String plain = new TreeMap<>(params).entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining("&")) + "&key=" + KEY;
        return DigestUtils.md5Hex(plain).toUpperCase();
    }

    /**
     * Every notice carries SUCCESS codes and a total_fee of 1; only the order number, openid and
     * signature vary, so each rejection path can be tested on its own.
     */
    private ResultActions notice(String url, String outTradeNo, String openId, boolean goodSign) throws Exception {
        Map<String, String> p = new TreeMap<>(Map.of("appid", "wxstubpay", "mch_id", "1900000000", "nonce_str", "n1",
                "return_code", "SUCCESS", "result_code", "SUCCESS", "openid", openId, "trade_type", "JSAPI",
                "total_fee", "1", "transaction_id", "4200000001", "out_trade_no", outTradeNo));
        // The signature is computed before "sign" is added, so it covers exactly the other fields;
        // the bad case signs an unrelated map, which gives a well-formed but wrong signature.
        p.put("sign", goodSign ? sign(p) : sign(Map.of("other", "x")));
        // Because p is a TreeMap, the elements appear in key order inside the <xml> root.
        String xml = p.entrySet().stream().map(e -> "<" + e.getKey() + ">" + e.getValue() + "</" + e.getKey() + ">")
                .collect(Collectors.joining("", "<xml>", "</xml>"));
        return mvc.perform(post(url).contentType(MediaType.TEXT_XML).content(xml));
    }

    @Test
    void ordersArePlacedAndSaved() throws Exception {
        String no = no();
        sdk.createJsapiPay(handler, no, "oUser1", "商品", new BigDecimal("12.345"));
        WechatPay jsapi = repository.getByOutTradeNo(no);
        assertThat(jsapi.getPrepayId()).startsWith("wx");
        // The notify URL stored on the order is the one later notices use; /callback/wechat/pay is
        // also accepted, as signedNoticeMarksPaidOnce shows.
        assertThat(jsapi.getNotifyUrl()).isEqualTo("http://127.0.0.1:8080/open/wechat/pay");
        assertThat(jsapi.getStatus()).isEqualTo(WechatPayStatus.UNPAID);
        // 元转为分：12.345 -> 1234
        assertThat(wxPayService.queryOrder(null, no).getTotalFee()).isEqualTo(1234);

        // Native orders return a QR code URL, while MWEB orders store a redirect URL that embeds
        // the prepay id.
        assertThat(sdk.createNativePay(handler, no(), "p1", "商品", BigDecimal.ONE).getCodeUrl()).startsWith("weixin://wxpay/");
        WechatPay mweb = sdk.createMwebPay(handler, no(), "商品", BigDecimal.ONE);
        assertThat(repository.getByOutTradeNo(mweb.getOutTradeNo()).getMwebUrl()).contains(mweb.getPrepayId());
    }

    @Test
    void failedOrderSavesNothing() {
        String zero = no();
        // A zero amount is refused remotely with PARAM_ERROR, and the lookup that follows shows
        // that no row is stored for the failed order.
        assertThatThrownBy(() -> sdk.createJsapiPay(handler, zero, "oUser1", "商品", BigDecimal.ZERO))
                .isInstanceOf(FrameException.class).hasMessageContaining("PARAM_ERROR");
        assertThat(repository.getByOutTradeNo(zero)).isNull();

        String no = no();
        sdk.createJsapiPay(handler, no, "oUser1", "商品", BigDecimal.ONE);
        // Reusing an order number with a different amount fails with a message containing 201, and
        // the stored row keeps the first amount of 1.
        assertThatThrownBy(() -> sdk.createJsapiPay(handler, no, "oUser1", "商品", BigDecimal.TEN))
                .isInstanceOf(FrameException.class).hasMessageContaining("201");
        assertThat(repository.getByOutTradeNo(no).getAmount()).isEqualByComparingTo(BigDecimal.ONE);
    }

    @Test
    void jsapiParametersAreSigned() {
        WechatPay pay = sdk.createJsapiPay(handler, no(), "oUser1", "商品", BigDecimal.ONE);
        // The map is copied into a TreeMap so paySign can be removed and the five remaining fields
        // signed again with the same algorithm.
        Map<String, String> params = new TreeMap<>(sdk.signJsapiPay(pay));
        String paySign = params.remove("paySign");
        assertThat(params).containsEntry("appId", "wxstubpay").containsEntry("signType", "MD5")
                .containsEntry("package", "prepay_id=" + pay.getPrepayId())
                .containsKeys("timeStamp", "nonceStr").hasSize(5);
        // A 10-digit timeStamp means seconds since the epoch, not milliseconds.
        assertThat(params.get("timeStamp")).hasSize(10);
        assertThat(paySign).isEqualTo(sign(params));
    }

    @Test
    void signedNoticeMarksPaidOnce() throws Exception {
        String no = sdk.createJsapiPay(handler, no(), "oUser1", "商品", BigDecimal.ONE).getOutTradeNo();
        // Snapshot of the shared counter, since other tests may already have incremented it.
        int before = handler.paid.get();
        notice("/open/wechat/pay", no, "oUser1", true).andExpect(content().string(Matchers.containsString("SUCCESS")));
        // A second notice for an order that is already paid still gets SUCCESS but must not call
        // handlePaid again.
        notice("/callback/wechat/pay", no, "oUser1", true).andExpect(content().string(Matchers.containsString("SUCCESS")));
        assertThat(handler.paid.get()).isEqualTo(before + 1);
        WechatPay paid = repository.getByOutTradeNo(no);
        assertThat(paid.getStatus()).isEqualTo(WechatPayStatus.PAID);
        assertThat(paid.getText()).isEqualTo("微信通知");
    }

    @Test
    void noticesThatPayNothing() throws Exception {
        WechatPayHandler gone = new WechatPayHandler("gone") {
            @Override
            protected void handlePaid(WechatPay wechatPay) {
            }
        };
        String orphan = sdk.createJsapiPay(gone, no(), "oUser1", "商品", BigDecimal.ONE).getOutTradeNo();
        // With no handler bean to call, the order moves to ERROR and records the handler-not-found
        // text.
        notice("/open/wechat/pay", orphan, "oUser1", true);
        assertThat(repository.getByOutTradeNo(orphan).getStatus()).isEqualTo(WechatPayStatus.ERROR);
        assertThat(repository.getByOutTradeNo(orphan).getErrorText()).isEqualTo("没有找到处理者bean");

        String unknown = no();
        // A notice for an unknown order number is still acknowledged with SUCCESS, and no row is
        // created for it.
        notice("/open/wechat/pay", unknown, "oUser1", true).andExpect(content().string(Matchers.containsString("SUCCESS")));
        assertThat(repository.getByOutTradeNo(unknown)).isNull();

        String no = sdk.createJsapiPay(handler, no(), "oUser1", "商品", BigDecimal.ONE).getOutTradeNo();
        // A wrong signature and a mismatched openid are both answered with JSON code 500, and the
        // order stays UNPAID.
        notice("/open/wechat/pay", no, "oUser1", false).andExpect(jsonPath("$.code").value("500"));
        notice("/open/wechat/pay", no, "oUser2", true).andExpect(jsonPath("$.code").value("500"));
        assertThat(repository.getByOutTradeNo(no).getStatus()).isEqualTo(WechatPayStatus.UNPAID);
    }

    @Test
    void queryAndClose() {
        String no = sdk.createNativePay(handler, no(), "p1", "商品", BigDecimal.ONE).getOutTradeNo();
        // queryStatus runs inside a transaction because it can change the stored status; here the
        // remote state NOTPAY leaves the order UNPAID.
        String state = tx.execute(s -> sdk.queryStatus(repository.getByOutTradeNo(no)));
        assertThat(state).isEqualTo("NOTPAY");
        assertThat(repository.getByOutTradeNo(no).getStatus()).isEqualTo(WechatPayStatus.UNPAID);

        tx.executeWithoutResult(s -> sdk.close(repository.getByOutTradeNo(no), "用户取消"));
        assertThat(repository.getByOutTradeNo(no).getStatus()).isEqualTo(WechatPayStatus.CLOSE);
        // Closing an order that is already CLOSE throws a BizException, and confirmPaid on that
        // order is refused as well.
        assertThatThrownBy(() -> sdk.close(repository.getByOutTradeNo(no), "再次关闭"))
                .isInstanceOf(BizException.class).hasMessageContaining("订单已完成或已关闭");
        assertThatThrownBy(() -> sdk.confirmPaid(no, null, "支付")).isInstanceOf(BizException.class);
    }

    @Test
    void closedAtWechatClosesHere() throws Exception {
        String no = sdk.createNativePay(handler, no(), "p1", "商品", BigDecimal.ONE).getOutTradeNo();
        // Closing the order directly at the remote service, not through the SDK, shows that
        // queryStatus turns a remote CLOSED into a local CLOSE.
        wxPayService.closeOrder(no);
        String state = tx.execute(s -> sdk.queryStatus(repository.getByOutTradeNo(no)));
        assertThat(state).isEqualTo("CLOSED");
        assertThat(repository.getByOutTradeNo(no).getStatus()).isEqualTo(WechatPayStatus.CLOSE);
    }
}
