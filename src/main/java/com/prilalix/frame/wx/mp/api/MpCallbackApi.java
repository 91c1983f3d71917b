/*
 * Receives the WeChat official account server callbacks. A GET handshake echoes echostr once the
 * signature checks out. A POST verifies the same signature, parses plain or AES-encrypted XML, and
 * hands the message to the shared WxMpMessageRouter. Its reply goes back as XML, encrypted the
 * same way as the request.
 */
package com.prilalix.frame.wx.mp.api;

import com.prilalix.frame.core.utils.Bizs;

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

@Api(tags = "微信公众号")
@RestController
@RequestMapping("/callback/wechat/mp")
public class MpCallbackApi {

    private static final Logger log = LoggerFactory.getLogger(MpCallbackApi.class);

    @Autowired
    private WxMpService wxMpService;
    @Autowired
    private WxMpMessageRouter messageRouter;

    /**
     * Called when the callback URL is configured in the WeChat backend. The signature is checked
     * against timestamp and nonce, and a mismatch stops the call through Bizs.assertTrue before
     * echostr is returned.
     */
    @GetMapping
    @ApiOperation(value = "参数验证", notes = "微信后台配置参数时会调用本接口验证是否配置正确，如果签名正确返回echostr，错误返回错误原因。")
    public String checkSign(@Valid MpCallbackDto.CheckSignDto dto) {
        Bizs.assertTrue(wxMpService.checkSignature(dto.getTimestamp(), dto.getNonce(), dto.getSignature()), "签名错误");
        return dto.getEchostr();
    }

    @ApiOperation(value = "公众号通知消息", notes = "公众号菜单中通知消息。")
    @PostMapping(produces = "application/xml; charset=UTF-8")
    public String message(@RequestBody String message, @Valid MpCallbackDto.MessageDto dto) {
        // Every POST is checked against signature first, encrypted ones included, even though
        // those also carry their own msg_signature for decryption.
        Bizs.assertTrue(wxMpService.checkSignature(dto.getTimestamp(), dto.getNonce(), dto.getSignature())
                , "sys.wechat.signatureInvalid");

        // 明文传输的消息
        if (dto.getEncrypt_type() == null) {
            WxMpXmlMessage inMessage = WxMpXmlMessage.fromXml(message);
            WxMpXmlOutMessage reply = messageRouter.route(inMessage);
            // When no rule produces a reply, the method returns null, so nothing is written back
            // as the reply.
            return reply != null ? reply.toXml() : null;
        } else if ("aes".equalsIgnoreCase(dto.getEncrypt_type())) {
            // AES加密的消息
            WxMpXmlMessage inMessage = WxMpXmlMessage.fromEncryptedXml(
                    message
                    , wxMpService.getWxMpConfigStorage()
                    , dto.getTimestamp()
                    , dto.getNonce()
                    ,
                    dto.getMsg_signature());
            WxMpXmlOutMessage reply = messageRouter.route(inMessage);
            // The reply is encrypted with the same config storage that decrypted the request, so
            // it uses that account's aesKey.
            return reply != null ? reply.toEncryptedXml(wxMpService.getWxMpConfigStorage()) : null;
        }
        // Any encrypt_type other than absent or aes gets no reply at all.
        return null;
    }
}
