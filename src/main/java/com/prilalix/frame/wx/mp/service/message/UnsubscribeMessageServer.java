/*
 * Handles unsubscribe events. It gets the follower's user record through MpUserSdk.initWechatUser,
 * sets its subscribe flag to false, and returns no reply.
 */
package com.prilalix.frame.wx.mp.service.message;

import com.prilalix.frame.auth.entity.User;
import com.prilalix.frame.wx.mp.service.MpMsgHandler;
import com.prilalix.frame.wx.mp.service.MpUserSdk;

import java.util.Map;

import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.common.session.WxSessionManager;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.bean.message.WxMpXmlMessage;
import me.chanjar.weixin.mp.bean.message.WxMpXmlOutMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class UnsubscribeMessageServer extends MpMsgHandler {
    @Autowired
    private MpUserSdk wechatMpUserSdk;
    public UnsubscribeMessageServer() {
        super("unsubscribe");
    }

    @Transactional
    @Override
    public WxMpXmlOutMessage handle(WxMpXmlMessage wxMessage,
                                    Map<String, Object> context,
                                    WxMpService weixinService,
                                    WxSessionManager sessionManager) throws WxErrorException {
        // No lookup by open id comes first. The open id and union id go straight from the event to
        // initWechatUser, with null in the parent slot.
        User wechatUser=wechatMpUserSdk.initWechatUser(wxMessage.getFromUser(),wxMessage.getUnionId(),null);
        // Nothing in this method saves the user explicitly after this flag changes.
        wechatUser.setSubscribe(false);
        // Null means no outbound message is built for the event.
        return null;
    }
}
