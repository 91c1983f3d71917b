/*
 * Logs each incoming WeChat message it is given as JSON and returns no outbound message. The
 * constructor builds a single ObjectMapper that skips null fields, and handle serializes the
 * message through toJson before writing it to the info log.
 */
package com.prilalix.frame.wx.mp.service.message;

import com.prilalix.frame.core.exception.FrameException;
import com.prilalix.frame.wx.mp.service.MpMsgHandler;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import me.chanjar.weixin.common.session.WxSessionManager;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.bean.message.WxMpXmlMessage;
import me.chanjar.weixin.mp.bean.message.WxMpXmlOutMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LogMessageServer extends MpMsgHandler {
    private static final Logger log = LoggerFactory.getLogger(LogMessageServer.class);
    /**
     * Built once in the constructor and reused on every call; it is set to omit null properties,
     * so unset message fields do not appear in the log line.
     */
    private ObjectMapper mapper;
    public LogMessageServer() {
        super(null,-1);
        mapper =new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    @Override
    public WxMpXmlOutMessage handle(WxMpXmlMessage wxMessage, Map<String, Object> context, WxMpService wxMpService,
                                    WxSessionManager sessionManager) {
        log.info("接收到微信消息，内容：{}", this.toJson(wxMessage));
        // Null means this handler builds no outbound message.
        return null;
    }
    private String toJson(Object object){
        try{
            return mapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            // A serialization failure is rethrown wrapped in FrameException, so handle fails
            // instead of logging the message.
            throw FrameException.of("转换json失败:"+e.getMessage(),e);
        }
    }
}
