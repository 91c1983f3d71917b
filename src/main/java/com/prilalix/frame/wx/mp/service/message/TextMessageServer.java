/*
 * Answers a user's text message with a reply looked up by its content. When MpReplySdk finds no
 * reply, it falls back to the configured no-keyword text. The reply is addressed back to the
 * sender by swapping the incoming from and to names.
 */
package com.prilalix.frame.wx.mp.service.message;

import com.prilalix.frame.wx.mp.configuration.MpProperties;
import com.prilalix.frame.wx.mp.service.MpMsgHandler;
import com.prilalix.frame.wx.mp.service.MpReplySdk;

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
public class TextMessageServer extends MpMsgHandler {
    @Autowired
    private MpReplySdk wechatReplySdk;
    @Autowired
    private MpProperties properties;
    public TextMessageServer() {
        super("text", 0);
    }


    @Transactional
    @Override
    public WxMpXmlOutMessage handle(WxMpXmlMessage wxMessage,
                                    Map<String, Object> context,
                                    WxMpService weixinService,
                                    WxSessionManager sessionManager) throws WxErrorException {
        // The raw message content is the lookup key, with no trimming or other changes here.
        WxMpXmlOutMessage wxMpXmlOutMessage=wechatReplySdk.getTextMessageReply(wxMessage.getContent());
        // A null lookup result means nothing matched, so a plain text reply with
        // properties.getNoKeyword() is built, and a message is returned in both cases.
        if(wxMpXmlOutMessage==null){
            wxMpXmlOutMessage = WxMpXmlOutMessage.TEXT().content(properties.getNoKeyword()).build();
        }
        // The incoming ToUser is the account and FromUser is the sender, so the two are swapped to
        // address the reply.
        wxMpXmlOutMessage.setFromUserName(wxMessage.getToUser());
        wxMpXmlOutMessage.setToUserName(wxMessage.getFromUser());
        return wxMpXmlOutMessage;
    }
}
