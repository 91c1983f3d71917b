/*
 * Abstract WxJava message handler that carries routing data: a message type, an optional event
 * name and an order value, all read through getters.
 */
package com.prilalix.frame.wx.mp.service;

import me.chanjar.weixin.mp.api.WxMpMessageHandler;

public abstract class MpMsgHandler implements WxMpMessageHandler {
    protected String msgType;
    protected String event;
    protected int order;

    public MpMsgHandler(String msgType, int order) {
        this.msgType = msgType;
        this.order = order;
    }

    /**
     * Event handlers always get msgType "event" and order 0, and only the event name varies.
     */
    public MpMsgHandler(String event) {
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
