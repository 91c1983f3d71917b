/*
 * Handles subscribe events. It looks up the follower's user record by open id or creates it, marks
 * it subscribed, and builds a greeting. The greeting comes from MpReplySdk first and falls back to
 * configured first-subscribe or resubscribe text. Any text reply has its nickname placeholder
 * filled in. Sender and recipient are swapped from the incoming message so the reply goes back to
 * the follower.
 */
package com.prilalix.frame.wx.mp.service.message;

import com.prilalix.frame.auth.entity.User;
import com.prilalix.frame.core.utils.StringUtils;
import com.prilalix.frame.wx.mp.configuration.MpProperties;
import com.prilalix.frame.wx.mp.service.MpMsgHandler;
import com.prilalix.frame.wx.mp.service.MpReplySdk;
import com.prilalix.frame.wx.mp.service.MpUserSdk;

import java.util.Map;

import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.common.session.WxSessionManager;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.bean.message.WxMpXmlMessage;
import me.chanjar.weixin.mp.bean.message.WxMpXmlOutMessage;
import me.chanjar.weixin.mp.bean.message.WxMpXmlOutTextMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class SubscribeMessageServer extends MpMsgHandler {
    @Autowired
    private MpProperties properties;
    @Autowired
    private MpUserSdk wechatMpUserSdk;
    @Autowired
    private MpReplySdk wechatReplySdk;
    public SubscribeMessageServer() {
        super("subscribe");
    }

    // 新用户由 WechatUserSdk 在独立事务中创建后再读回；可重复读下本事务先前的查询会使其读不到新行
    @Transactional(isolation = Isolation.READ_COMMITTED)
    @Override
    public WxMpXmlOutMessage handle(WxMpXmlMessage wxMessage,
                                    Map<String, Object> context,
                                    WxMpService weixinService,
                                    WxSessionManager sessionManager) throws WxErrorException {
        User wechatUser = wechatMpUserSdk.getByOpenId(wxMessage.getFromUser());
        // newed is true only when no record existed before this event, and it selects both the
        // stored reply and the fallback text.
        boolean newed=wechatUser==null;
        if (wechatUser != null) {
            wechatMpUserSdk.flushWechatUser(wechatUser);
        } else {
            // For a new follower, the event key is turned into a parent user id. A blank result
            // leaves the parent null, and a non-numeric one makes Long.valueOf throw
            // NumberFormatException.
            String parentId = wechatMpUserSdk.eventKeyToUserId(wxMessage.getEventKey());
            wechatUser = wechatMpUserSdk.flushWechatUser(wxMessage.getFromUser(),wxMessage.getUnionId(),
                    StringUtils.isNotBlank(parentId)?Long.valueOf(parentId):null);
        }
        // This runs on the object that either branch produced, so existing and new users are both
        // flagged as subscribed.
        wechatUser.setSubscribe(true);
        WxMpXmlOutMessage mpXmlOutMessage =wechatReplySdk.getSubscribeMessageReply(newed);
        // Null from the reply lookup means no stored subscribe reply, so a plain text reply from
        // the properties is built instead.
        if(mpXmlOutMessage==null) {
            String msg = newed?properties.getFirstSubscribe():properties.getResubscribe();
            mpXmlOutMessage = WxMpXmlOutMessage.TEXT().content(msg).build();
        }
        // Only text replies get placeholder substitution. For example, "Hi {昵称}" for a user
        // nicknamed Amy becomes "Hi Amy".
        if(mpXmlOutMessage instanceof WxMpXmlOutTextMessage){
            WxMpXmlOutTextMessage message =(WxMpXmlOutTextMessage)mpXmlOutMessage;
            String newContent=message.getContent().replace("{昵称}",wechatUser.getNickname());
            message.setContent(newContent);
        }

        // The incoming ToUser is the account and FromUser is the follower, so the two are swapped
        // to address the reply.
        mpXmlOutMessage.setFromUserName(wxMessage.getToUser());
        mpXmlOutMessage.setToUserName(wxMessage.getFromUser());
        return mpXmlOutMessage;
    }

}
