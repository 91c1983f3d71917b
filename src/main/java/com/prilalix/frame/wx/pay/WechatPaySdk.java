/*
 * Wraps WxJava's WxPayService to create JSAPI, Native and H5 orders, store each as a WechatPay
 * entity, and settle them. Each create method builds the entity and places the unified order with
 * WeChat, which fills in the prepay id or payment URL; only then is the entity saved. Settlement
 * runs through confirmPaid, which is reached from the payment callback or from queryStatus. It
 * looks the order up by merchant trade number and calls the WechatPayHandler whose name was stored
 * at creation. Handlers are collected once at startup into a name-keyed map that every call reads.
 */
package com.prilalix.frame.wx.pay;

import com.prilalix.frame.core.exception.FrameException;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.core.utils.IpUtils;
import com.prilalix.frame.core.utils.JsonUtils;
import com.prilalix.frame.core.utils.StringUtils;
import com.prilalix.frame.jpa.service.CrudService;
import com.prilalix.frame.wx.pay.configuration.WxPayProperties;
import com.prilalix.frame.wx.pay.entity.WechatPay;
import com.prilalix.frame.wx.pay.entity.WechatPayStatus;
import com.prilalix.frame.wx.pay.entity.WechatPayType;
import com.github.binarywang.wxpay.bean.request.WxPayUnifiedOrderRequest;
import com.github.binarywang.wxpay.bean.result.WxPayOrderQueryResult;
import com.github.binarywang.wxpay.bean.result.WxPayUnifiedOrderResult;
import com.github.binarywang.wxpay.exception.WxPayException;
import com.github.binarywang.wxpay.service.WxPayService;
import com.github.binarywang.wxpay.util.SignUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 微信支付SDK
 * <p>基于WxJava</p>
 */
@Service
public class WechatPaySdk extends CrudService<WechatPay, Long> {
    private static final Logger log = LoggerFactory.getLogger(WechatPaySdk.class);
    /**
     * Converts yuan amounts into the integer fen that WeChat's total fee takes.
     */
    private final BigDecimal HUNDRED = BigDecimal.valueOf(100L);

    /**
     * Built in init. The create methods store a handler's name and confirmPaid resolves it here,
     * so only handlers registered as beans can ever be found.
     */
    private Map<String, WechatPayHandler> handlers;

    @Autowired
    private WxPayService wxPayService;
    @Autowired
    private WxPayProperties properties;
    @Autowired
    private WechatPayRepository wechatPayRepository;
    @Autowired
    private HttpServletRequest request;
    /**
     * Optional. With no handler beans the empty list remains, and every confirmation ends in
     * ERROR.
     */
    @Autowired(required = false)
    private List<WechatPayHandler> wechatPayHandlerList = new ArrayList<>();

    @PostConstruct
    protected void init() {
        // Collectors.toMap throws IllegalStateException when two handlers share a name, which
        // fails startup.
        handlers = wechatPayHandlerList.stream().collect(Collectors.toMap(WechatPayHandler::getName, it -> it));
    }

    /**
     * 创建jsapi支付，向微信下单并保存到数据库。<br>
     * 1. 新建微信支付订单</br>
     * 2. 根据新建后得到的预支付id调用jsapi支付</br>
     * 3. 前端支付成功后调用后台的confirmPaid()方法</br>
     */
    @Transactional
    public WechatPay createJsapiPay(WechatPayHandler wechatPayHandler, String outTradeNo,
                                    String openId, String body, BigDecimal amount) {
        WechatPay wechatPay = new WechatPay()
                .setType(WechatPayType.JSAPI)
                .setOutTradeNo(outTradeNo)
                .setOpenId(openId)
                .setBody(body)
                .setAmount(amount)
                .setHandlerName(wechatPayHandler.getName())
                .setNotifyUrl(getNotifyUrl());
        // WeChat is called before save, so a failed unified order throws and nothing is stored.
        // The prepay id and URLs it sets are saved along with the entity.
        unifiedOrder(wechatPay);
        save(wechatPay);
        return wechatPay;
    }

    /**
     * 生成前端调起jsapi支付所需的参数及签名
     */
    public Map<String, String> signJsapiPay(WechatPay wechatPay) {
        Map<String, String> signMap = new LinkedHashMap<>();
        signMap.put("appId", wxPayService.getConfig().getAppId());
        // Epoch seconds, not milliseconds.
        signMap.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
        // Random UUID with its dashes removed, giving 32 hex characters.
        signMap.put("nonceStr", UUID.randomUUID().toString().replace("-", ""));
        signMap.put("package", "prepay_id=" + wechatPay.getPrepayId());
        signMap.put("signType", "MD5");
        // Signs the five entries above with the merchant key. paySign is put in afterwards, so it
        // is never part of its own input.
        String paySign = SignUtils.createSign(signMap, "MD5", wxPayService.getConfig().getMchKey(), null);
        signMap.put("paySign", paySign);
        return signMap;
    }

    /**
     * 创建Native支付，向微信下单后根据codeUrl进行扫码支付，并保存到数据库。
     */
    @Transactional
    public WechatPay createNativePay(WechatPayHandler wechatPayHandler, String outTradeNo,
                                     String productId, String body, BigDecimal amount) {
        WechatPay wechatPay = new WechatPay()
                .setType(WechatPayType.NATIVE)
                .setOutTradeNo(outTradeNo)
                .setProductId(productId)
                .setBody(body)
                .setAmount(amount)
                .setHandlerName(wechatPayHandler.getName())
                .setNotifyUrl(getNotifyUrl());
        unifiedOrder(wechatPay);
        save(wechatPay);
        return wechatPay;
    }

    /**
     * 创建H5支付，向微信下单后根据mwebUrl调用H5支付，并保存到数据库。
     */
    @Transactional
    public WechatPay createMwebPay(WechatPayHandler wechatPayHandler, String outTradeNo, String body, BigDecimal amount) {
        // Scene info nests type wap plus the configured server URL and name under h5_info, then is
        // serialized to JSON and stored on the entity.
        Map<String, String> h5InfoMap = new HashMap<>();
        h5InfoMap.put("type", "wap");
        h5InfoMap.put("wap_url", properties.getServerUrl());
        h5InfoMap.put("wap_name", properties.getServerName());
        Map<String, Object> sceneInfoMap = new HashMap<>();
        sceneInfoMap.put("h5_info", h5InfoMap);
        String sceneInfo = JsonUtils.toJson(sceneInfoMap);
        WechatPay wechatPay = new WechatPay()
                .setType(WechatPayType.MWEB)
                .setOutTradeNo(outTradeNo)
                .setSceneInfo(sceneInfo)
                .setBody(body)
                .setAmount(amount)
                .setHandlerName(wechatPayHandler.getName())
                .setNotifyUrl(getNotifyUrl());
        unifiedOrder(wechatPay);
        save(wechatPay);
        return wechatPay;
    }

    private WxPayUnifiedOrderResult unifiedOrder(WechatPay wechatPay) {
        try {
            // Example: 12.345 rounds HALF_DOWN to 12.34, times 100 gives 1234 fen, while 12.346
            // gives 1235. Any digits beyond the rounding are dropped by intValue.
            int totalFee = wechatPay.getAmount().setScale(2, RoundingMode.HALF_DOWN).multiply(HUNDRED).intValue();
            // When the noCredit property is set, no_credit is sent to exclude credit cards;
            // otherwise limitPay is empty.
            String noCredit = properties.isNoCredit() ? "no_credit" : "";
            // Of openid, productId and sceneInfo, the create methods each set only the field their
            // trade type uses, so the others are null.
            WxPayUnifiedOrderRequest request = WxPayUnifiedOrderRequest.newBuilder()
                    .outTradeNo(wechatPay.getOutTradeNo())
                    .body(wechatPay.getBody())
                    .totalFee(totalFee)
                    .limitPay(noCredit)
                    .openid(wechatPay.getOpenId())
                    .productId(wechatPay.getProductId())
                    .sceneInfo(wechatPay.getSceneInfo())
                    .spbillCreateIp(this.getIp())
                    .notifyUrl(wechatPay.getNotifyUrl())
                    .tradeType(wechatPay.getType().getApiValue())
                    .build();
            WxPayUnifiedOrderResult result = wxPayService.unifiedOrder(request);
            // Copies the prepay id, code URL and H5 URL that WeChat returned. signJsapiPay later
            // reads the prepay id.
            wechatPay.setPrepayId(result.getPrepayId())
                    .setCodeUrl(result.getCodeURL())
                    .setMwebUrl(result.getMwebUrl());
            return result;
        } catch (WxPayException e) {
            // The WeChat error message is kept in the wrapping FrameException.
            throw FrameException.of("统一下单失败:" + e.getMessage(), e);
        }
    }

    /**
     * 收款确认，将根据配置的处理者bean的处理方法进行业务处理。
     *
     * @param outTradeNo 商户订单号
     * @param openId     支付用户id，不传则不对用户进行验证
     * @param text       文本描述
     */
    @Transactional
    @Nullable
    public WechatPay confirmPaid(String outTradeNo, String openId, String text) {

        // An unknown trade number yields null, and the callback still answers success.
        WechatPay wechatPay = wechatPayRepository.getByOutTradeNo(outTradeNo);
        if (wechatPay == null) {
            return null;
        }
        // An order already PAID is returned unchanged, so repeated notifications or a later status
        // query never run the handler twice.
        if (wechatPay.getStatus() == WechatPayStatus.PAID) {
            return wechatPay;
        }
        // Only ERROR and UNPAID are accepted here. ERROR is included so that a failed handler run
        // can be retried by a later notification or query.
        Bizs.assertIn(wechatPay.getStatus(), new Object[]{WechatPayStatus.ERROR, WechatPayStatus.UNPAID}, "sys.wechat.pay.completed");

        // The check runs only when both openIds are non-blank, and it ignores case. For example, a
        // Native order stored without an openId accepts any payer.
        if (StringUtils.isNotBlank(openId) && StringUtils.isNotBlank(wechatPay.getOpenId()) && !openId.equalsIgnoreCase(wechatPay.getOpenId())) {
            throw new FrameException(String.format("数据库中opeId[%s]与支付完成确认openId[%s]不一致", wechatPay.getOpenId(), openId));
        }

        // Handler exceptions are caught and recorded as ERROR with the exception class and
        // message, so the method still returns the entity.
        try {
            wechatPay.setText(text);
            // A blank openId from the caller keeps the stored one.
            wechatPay.setOpenId(StringUtils.blankAs(openId, wechatPay.getOpenId()));
            // A name with no registered handler leaves the order in ERROR, which can be retried
            // later.
            WechatPayHandler handler = handlers.get(wechatPay.getHandlerName());
            if (handler != null) {
                handler.handlePaid(wechatPay);
                wechatPay.setErrorText("成功");
                // PAID is set only after the handler returns without throwing.
                wechatPay.setStatus(WechatPayStatus.PAID);
            } else {
                wechatPay.setStatus(WechatPayStatus.ERROR);
                wechatPay.setErrorText("没有找到处理者bean");
            }
        } catch (Exception e) {
            wechatPay.setStatus(WechatPayStatus.ERROR);
            wechatPay.setErrorText(e.getClass() + ":" + e.getMessage());
        }
        // The entity was loaded inside this transaction, so JPA writes these changes at commit
        // without an explicit save.
        return wechatPay;
    }

    /**
     * 关闭订单。只能关闭未支付或处理出错的订单。
     *
     * @param wechatPay
     * @param text
     */
    @Transactional
    public void close(WechatPay wechatPay, String text) {
        // Changes only the local status. No close request is sent to WeChat here.
        Bizs.assertIn(wechatPay.getStatus(), new Object[]{WechatPayStatus.ERROR, WechatPayStatus.UNPAID}, "sys.wechat.pay.completed");
        wechatPay.setStatus(WechatPayStatus.CLOSE);
        wechatPay.setText(text);
        wechatPay.setErrorText("关闭");
    }

    /**
     * 查询订单状态并进行处理
     */
    @Transactional
    public String queryStatus(WechatPay wechatPay) {
        try {
            // Queries by merchant trade number, passing null as the WeChat transaction id.
            WxPayOrderQueryResult result = wxPayService.queryOrder(null, wechatPay.getOutTradeNo());
            String state = result.getTradeState();
            // A trade WeChat reports as paid, but which is still UNPAID or ERROR locally, is
            // settled with the openid WeChat reports.
            if ("SUCCESS".equalsIgnoreCase(state) && (wechatPay.getStatus() == WechatPayStatus.ERROR || wechatPay.getStatus() == WechatPayStatus.UNPAID)) {
                this.confirmPaid(wechatPay.getOutTradeNo(), result.getOpenid(), "订单状态查询");
            }
            // A trade closed at WeChat is closed locally, but only from UNPAID or ERROR.
            if ("CLOSED".equalsIgnoreCase(state) && (wechatPay.getStatus() == WechatPayStatus.ERROR || wechatPay.getStatus() == WechatPayStatus.UNPAID)) {
                this.close(wechatPay, "订单状态查询");
            }
            // Any other trade state leaves the order untouched and is only returned.
            return state;
        } catch (WxPayException e) {
            throw FrameException.of("查询订单状态失败:" + e.getMessage(), e);
        }
    }

    private String getNotifyUrl() {
        // A slash is inserted only when the server URL lacks a trailing one, so both forms end in
        // open/wechat/pay without a double slash.
        String infix = properties.getServerUrl().endsWith("/") ? "" : "/";
        return properties.getServerUrl() + infix + "open/wechat/pay";
    }

    private String getIp() {
        try {
            // Reads from the injected request, which may not be available outside web request
            // handling.
            return IpUtils.getIp(request);
        } catch (Exception e) {
            log.warn("获取ip失败：" + e.getMessage());
            // Any failure falls back to the loopback address so that ordering can proceed, and a
            // warning is logged.
            return "127.0.0.1";
        }
    }
}
