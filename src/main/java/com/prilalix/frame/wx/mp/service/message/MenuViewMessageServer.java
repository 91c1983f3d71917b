/*
 * Handles menu view events by returning no reply. The constructor passes "view" to the base
 * handler, and handle does nothing but return null inside a transaction.
 */
package com.prilalix.frame.wx.mp.service.message;

import com.prilalix.frame.wx.mp.service.MpMsgHandler;

import java.util.Map;

import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.common.session.WxSessionManager;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.bean.message.WxMpXmlMessage;
import me.chanjar.weixin.mp.bean.message.WxMpXmlOutMessage;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class MenuViewMessageServer extends MpMsgHandler {
	

	public MenuViewMessageServer() {
		// Apart from this string, the class matches the click and SCAN handlers.
		super("view");
	}

	@Transactional
	@Override
	public WxMpXmlOutMessage handle(
			WxMpXmlMessage wxMessage, 
			Map<String, Object> context, 
			WxMpService weixinService,
			WxSessionManager sessionManager
			) throws WxErrorException {

		// Null means no outbound message is built for the event.
		return null;
	}

}
