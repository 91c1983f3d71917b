/*
 * Receives calls from the WeChat server for the official account. GET checks the timestamp, nonce
 * and signature and echoes echostr back so the configuration is confirmed. POST repeats the
 * signature check, then parses the body as plain XML or as AES-encrypted XML. It sends the message
 * through WxMpMessageRouter and returns the reply in the same form it arrived in.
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

@Api(tags = "公众号")
@RestController
@RequestMapping("/callback/wechat/mp")
public class WechatMpCallbackApi {
	private static final Logger log = LoggerFactory.getLogger(WechatMpCallbackApi.class);
	
	@Autowired
	private WxMpService wxMpService;
	@Autowired
	private WxMpMessageRouter messageRouter;
	
	@GetMapping
	@ApiOperation(value = "参数验证", 
		notes = "微信后台配置参数时会调用本接口验证是否配置正确，如果签名正确返回echostr，错误返回错误原因。")
	public String checkSign(@Valid CheckSignDto dto) {
		// echostr is returned only when this signature assertion passes; otherwise the assertion
		// reports "签名错误".
		Bizs.assertTrue(
				wxMpService.checkSignature(dto.getTimestamp(), dto.getNonce(), dto.getSignature()), 
				"签名错误");
		return dto.getEchostr();
	}

	@ApiOperation(value = "公众号通知消息", 
		notes = "公众号菜单中通知消息。")
	@PostMapping(produces = "application/xml; charset=UTF-8")
	public String message(
    		@RequestBody String requestBody, 
    		@Valid MessageDto dto
    ) {

		Bizs.assertTrue(
				wxMpService.checkSignature(dto.getTimestamp(), dto.getNonce(), dto.getSignature()), 
				"sys.wechat.signatureInvalid");

        // No encrypt_type parameter means a plaintext message, and the reply is sent back as plain
        // XML.
        if (dto.getEncrypt_type() == null) {
        	WxMpXmlMessage inMessage = WxMpXmlMessage.fromXml(requestBody);
        	WxMpXmlOutMessage reply = messageRouter.route(inMessage);
            // A null route result becomes a null response body, so nothing is sent back.
            return reply == null ? null : reply.toXml();
        } else if ("aes".equalsIgnoreCase(dto.getEncrypt_type())) {
        	// Decryption also needs msg_signature, which is separate from the signature checked
        	// above.
        	WxMpXmlMessage inMessage = WxMpXmlMessage.fromEncryptedXml(
                requestBody, 
                wxMpService.getWxMpConfigStorage(), 
                dto.getTimestamp(), 
                dto.getNonce(), 
                dto.getMsg_signature()
            );
        	WxMpXmlOutMessage reply = messageRouter.route(inMessage);
            return reply == null ? null : reply.toEncryptedXml(wxMpService.getWxMpConfigStorage());
        }

        // Any encrypt_type other than absent or "aes" is not parsed or routed.
        return null;
    }
}
