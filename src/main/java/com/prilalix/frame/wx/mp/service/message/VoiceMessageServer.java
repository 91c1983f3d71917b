/*
 * Answers voice messages by treating the speech-recognition text as a keyword. It uses the same
 * reply lookup and no-keyword fallback as text messages. Full-width full stops are removed first.
 * The text is then logged, looked up in MpReplySdk, and the reply is addressed back to the sender.
 */
package com.prilalix.frame.wx.mp.service.message;

import com.prilalix.frame.core.utils.StringUtils;
import com.prilalix.frame.wx.mp.configuration.MpProperties;
import com.prilalix.frame.wx.mp.service.MpMsgHandler;
import com.prilalix.frame.wx.mp.service.MpReplySdk;

import java.util.Map;

import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.common.session.WxSessionManager;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.bean.message.WxMpXmlMessage;
import me.chanjar.weixin.mp.bean.message.WxMpXmlOutMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class VoiceMessageServer extends MpMsgHandler {
    private static final Logger log = LoggerFactory.getLogger(VoiceMessageServer.class);
    @Autowired
    private MpReplySdk wechatReplySdk;
    @Autowired
    private MpProperties properties;
    public VoiceMessageServer() {
        super("voice", 0);
    }


    @Transactional
    @Override
    public WxMpXmlOutMessage handle(WxMpXmlMessage wxMessage,
                                    Map<String, Object> context,
                                    WxMpService weixinService,
                                    WxSessionManager sessionManager) throws WxErrorException {
        String text = wxMessage.getRecognition();
        // Null or blank recognition text skips the stripping and is logged and passed to the
        // lookup unchanged.
        if(StringUtils.isNotBlank(text)){
            // Removes every Chinese full stop, so "你好。" becomes "你好", and a trailing stop does not
            // become part of the lookup key.
            text=text.replace("。","");
        }
        log.info("识别语音:"+text);
        WxMpXmlOutMessage wxMpXmlOutMessage=wechatReplySdk.getTextMessageReply(text);
        // A null lookup result means nothing matched, so the configured no-keyword text is sent
        // instead.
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
