/*
 * Receives callbacks from the WeChat official-account platform. A GET answers the platform's
 * configuration check by echoing echostr once the timestamp, nonce and signature verify. A POST
 * verifies the same signature, parses the XML body as plain or AES-encrypted, hands it to
 * WxMpMessageRouter and returns the router's reply serialized the same way. Both injected services
 * are shared by the two handlers, and the class holds no other state.
 */
package com.prilalix.frame.wx.mp;

import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.wx.mp.vo.CheckSignDto;
import com.prilalix.frame.wx.mp.vo.MessageDto;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.validation.Valid;

import me.chanjar.weixin.mp.api.WxMpMessageRouter;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.bean.message.WxMpXmlMessage;
import me.chanjar.weixin.mp.bean.message.WxMpXmlOutMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 微信公众号通知
 */
@Api(tags = "微信通知")
@RestController
@RequestMapping("/open/wechat/mp")
public class WechatNotifyOpenApi {
    private static final Logger log = LoggerFactory.getLogger(WechatNotifyOpenApi.class);

    /**
     * Supplies the signature check and the config storage whose keys are used to decrypt and
     * encrypt AES messages.
     */
    @Autowired
    private WxMpService wxMpService;

    /**
     * Decides the reply for each incoming message, and a null result means nothing is sent back.
     */
    @Autowired
    private WxMpMessageRouter messageRouter;

    @GetMapping
    @ApiOperation(value = "参数验证", notes = "微信后台配置参数时会调用本接口验证是否配置正确，如果签名正确返回echostr，错误返回错误原因。")
    public String checkSign(@Valid CheckSignDto dto) {
        // The signature must verify before echostr is returned; otherwise Bizs.assertTrue is given
        // the message 签名错误 and no echo is produced.
        Bizs.assertTrue(wxMpService.checkSignature(dto.getTimestamp(), dto.getNonce(), dto.getSignature()), "签名错误");
        return dto.getEchostr();
    }

    @ApiOperation(value = "公众号通知消息", notes = "公众号菜单中通知消息。")
    @PostMapping(produces = "application/xml; charset=UTF-8")
    public String message(@RequestBody String requestBody, @Valid MessageDto dto) {
        // This check always uses the plain signature parameter, even for encrypted bodies, whose
        // msg_signature is consumed only during decryption below.
        Bizs.assertTrue(wxMpService.checkSignature(dto.getTimestamp(), dto.getNonce(), dto.getSignature()), "sys.wechat.signatureInvalid");
        WxMpXmlMessage inMessage;
        WxMpXmlOutMessage outMessage;
        String out = null;
        // A missing encrypt_type means plaintext mode. Any value other than null or aes (matched
        // case-insensitively, so AES also matches) skips both branches and returns null.
        if (dto.getEncrypt_type() == null) {
            // 如果没有加密
            inMessage = WxMpXmlMessage.fromXml(requestBody);
            outMessage = this.messageRouter.route(inMessage);
            if (outMessage != null) {
                out = outMessage.toXml();
            }
        } else if ("aes".equalsIgnoreCase(dto.getEncrypt_type())) {
            // aes加密
            inMessage = WxMpXmlMessage.fromEncryptedXml(requestBody, wxMpService.getWxMpConfigStorage(),
                dto.getTimestamp(), dto.getNonce(), dto.getMsg_signature());
            // Routing is the same as on the plaintext path, and only parsing and serialization
            // differ, so the reply is encrypted with the same config storage.
            outMessage = this.messageRouter.route(inMessage);
            if (outMessage != null) {
                out = outMessage.toEncryptedXml(wxMpService.getWxMpConfigStorage());
            }
        }
        // Null when the router produced no reply or when the encryption mode was not recognized.
        return out;
    }
}
