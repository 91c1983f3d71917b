/*
 * Abstract base for official-account message handlers that stores the match settings msgType,
 * event and order for callers to read through getters. The event constructor fixes msgType to
 * "event" and order to 0.
 */
package com.prilalix.frame.wx.mp;

import me.chanjar.weixin.mp.api.WxMpMessageHandler;

public abstract class WechatMpMsgHandler implements WxMpMessageHandler {
	
	protected String msgType;
	// msgType为event时必需
	protected String event;
	// 匹配优先级
	protected int order;
	
	public WechatMpMsgHandler(
			String msgType, 
			int order
	) {
		this.msgType = msgType;
		this.order = order;
	}
	
	public WechatMpMsgHandler(String event) {
		this("event", 0);
		this.event = event;
	}

	public String getMsgType() {
		return msgType;
	}
	public String getEvent() {
		return event;
	}
	public int getOrder() {
		return order;
	}
}
