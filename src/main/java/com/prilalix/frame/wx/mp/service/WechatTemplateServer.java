/*
 * Builds and sends official account template messages from stored WechatTemplate rows.
 * postTemplateMsg fills the seven fixed fields from the template, replaces placeholders in each
 * field using the caller's args, and queues the message on the configured template queue instead
 * of sending it. sendWxMpTemplateMessage sends a finished message through the WeChat API and wraps
 * failures in FrameException.
 */
package com.prilalix.frame.wx.mp.service;

import com.prilalix.frame.core.FrameException;
import com.prilalix.frame.jpa.CrudService;
import com.prilalix.frame.rabbitmq.MqServer;
import com.prilalix.frame.wx.mp.configuration.WxMpProperties;
import com.prilalix.frame.wx.mp.entity.WechatTemplate;

import java.util.Arrays;
import java.util.Map;

import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.bean.template.WxMpTemplateData;
import me.chanjar.weixin.mp.bean.template.WxMpTemplateMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WechatTemplateServer extends CrudService<WechatTemplate, Long> {
    private static final Logger log = LoggerFactory.getLogger(WechatTemplateServer.class);

    @Autowired
    private MqServer mqServer;
    @Autowired
    private WxMpService wxMpService;
    @Autowired
    private WxMpProperties properties;

    public void postTemplateMsg(WechatTemplate template, String toUserOpenId, Map<String, String> args) {
        WxMpTemplateMessage wxMpTemplateMessage = new WxMpTemplateMessage();
        wxMpTemplateMessage.setTemplateId(template.getTemplateId());
        wxMpTemplateMessage.setToUser(toUserOpenId);
        wxMpTemplateMessage.setUrl(template.getUrl());
        // The field names first, keyword1 to keyword5 and remark are fixed. A template field that
        // is null is still sent, with a null value.
        wxMpTemplateMessage.setData(Arrays.asList(
                wxMpTemplateDataOf("first", template.getFirst(), args),
                wxMpTemplateDataOf("keyword1", template.getKeyword1(), args),
                wxMpTemplateDataOf("keyword2", template.getKeyword2(), args),
                wxMpTemplateDataOf("keyword3", template.getKeyword3(), args),
                wxMpTemplateDataOf("keyword4", template.getKeyword4(), args),
                wxMpTemplateDataOf("keyword5", template.getKeyword5(), args),
                wxMpTemplateDataOf("remark", template.getRemarks(), args)
        ));
        // Posting only queues the message, so WeChat errors do not reach this caller.
        mqServer.send(properties.getTemplateQueue(), wxMpTemplateMessage);
    }

    public void sendWxMpTemplateMessage(WxMpTemplateMessage wxMpTemplateMessage) {
        try {
            wxMpService.getTemplateMsgService().sendTemplateMsg(wxMpTemplateMessage);
        } catch (WxErrorException e) {
            throw FrameException.of("发送模板消息失败:" + e.getMessage(), e);
        }
    }

    private WxMpTemplateData wxMpTemplateDataOf(String name, String templateValue, Map<String, String> args) {
        WxMpTemplateData data = new WxMpTemplateData();
        data.setName(name);
        // A null template value is returned as is, with no replacement.
        data.setValue(templateValue);
        if (templateValue == null) {
            return data;
        }
        // Each arg with a non-null value replaces every literal occurrence of its key, in the
        // map's iteration order. For example "Hi {name}" with {"{name}": "Tom"} becomes "Hi Tom".
        // If one replacement produces another key, the result depends on that order.
        args.entrySet().stream().filter(it -> it.getValue() != null).forEach(it -> data.setValue(data.getValue().replace(it.getKey(), it.getValue())));
        return data;
    }
}
