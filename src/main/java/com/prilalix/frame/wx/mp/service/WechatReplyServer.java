/*
 * Chooses an automatic reply for the official account from stored WechatReply rows that are not
 * hidden. Rows are chosen by type: new or returning subscriber, or text the user sent. For text,
 * an exact keyword match is tried first, then a partial match among rows not marked exact.
 * toMessage turns the matched rows into one outgoing message, trying news, then image, then text,
 * and returns null when no row fits any of them.
 */
package com.prilalix.frame.wx.mp.service;

import com.prilalix.frame.core.utils.StringUtils;
import com.prilalix.frame.jpa.CrudService;
import com.prilalix.frame.wx.mp.dao.WechatReplyRepository;
import com.prilalix.frame.wx.mp.entity.WechatReply;
import com.prilalix.frame.wx.mp.vo.WechatReplyType;

import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import me.chanjar.weixin.mp.bean.message.WxMpXmlOutMessage;
import me.chanjar.weixin.mp.bean.message.WxMpXmlOutNewsMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

@Service
public class WechatReplyServer extends CrudService<WechatReply, Long> {

    @Autowired
    private WechatReplyRepository wechatReplyRepository;

    @Nullable
    public WxMpXmlOutMessage getSubscribeMessageReply(boolean newed) {
        WechatReplyType type = newed ? WechatReplyType.SUBSCRIBE_NEW : WechatReplyType.SUBSCRIBE_OLD;
        // A non-hidden SUBSCRIBE_NEW row replies to a first follow and a non-hidden SUBSCRIBE_OLD
        // row to a returning one. With no rows there is no reply.
        List<WechatReply> wechatReply = wechatReplyRepository.findByTypeAndHide(type, false);
        return wechatReply.isEmpty() ? null : toMessage(wechatReply);
    }

    @Nullable
    public WxMpXmlOutMessage getTextMessageReply(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        List<WechatReply> wechatReply = wechatReplyRepository.findByTypeAndHideAndKeyword(WechatReplyType.USER_SEND, false, text);
        if (wechatReply.isEmpty()) {
            // This runs only when no exact keyword matched. It searches rows with exact=false
            // whose keyword contains the text, so for "hi" a keyword of "say hi" matches.
            wechatReply = wechatReplyRepository.findByTypeAndHideAndExactAndKeywordLike(WechatReplyType.USER_SEND, false, false, "%" + text + "%");
        }
        return wechatReply.isEmpty() ? null : toMessage(wechatReply);
    }

    @Nullable
    private WxMpXmlOutMessage toMessage(List<WechatReply> wechatReply) {
        // News wins over image and image over text. For example, if three rows match and one has a
        // title and picture, the reply is a single-article news message and the other two rows are
        // ignored.
        WxMpXmlOutMessage wxMpXmlOutMessage = toNewsMessage(wechatReply);
        if (wxMpXmlOutMessage == null) {
            wxMpXmlOutMessage = toImageMessage(wechatReply);
        }
        if (wxMpXmlOutMessage == null) {
            wxMpXmlOutMessage = toTextMessage(wechatReply);
        }
        return wxMpXmlOutMessage;
    }

    @Nullable
    private WxMpXmlOutMessage toNewsMessage(List<WechatReply> wechatReply) {
        // Every row with both a title and a picture URL becomes an article, in list order.
        // Description and url are copied even when blank.
        List<WxMpXmlOutNewsMessage.Item> items = wechatReply.stream()
                .filter(it -> StringUtils.isNotBlank(it.getTitle()) && StringUtils.isNotBlank(it.getPicUrl()))
                .map(it -> {
                    WxMpXmlOutNewsMessage.Item item = new WxMpXmlOutNewsMessage.Item();
                    item.setTitle(it.getTitle());
                    item.setDescription(it.getDescription());
                    item.setPicUrl(it.getPicUrl());
                    item.setUrl(it.getUrl());
                    return item;
                })
                .collect(Collectors.toList());
        if (!items.isEmpty()) {
            WxMpXmlOutNewsMessage.Item[] itemArray = items.toArray(new WxMpXmlOutNewsMessage.Item[0]);
            return WxMpXmlOutMessage.NEWS().addArticle(itemArray).build();
        }
        return null;
    }

    @Nullable
    private WxMpXmlOutMessage toImageMessage(List<WechatReply> wechatReply) {
        // Only replies with a mediaId qualify, since the image message carries the mediaId.
        List<WechatReply> wechatReplyList = wechatReply.stream().filter(it -> StringUtils.isNotBlank(it.getMediaId())).collect(Collectors.toList());
        if (!wechatReplyList.isEmpty()) {
            // When several rows have a mediaId, one is picked at random for each call, so repeated
            // triggers can get different images.
            WechatReply reply = wechatReplyList.get(new Random().nextInt(wechatReplyList.size()));
            String mediaId = reply.getMediaId();
            return WxMpXmlOutMessage.IMAGE().mediaId(mediaId).build();
        }
        return null;
    }

    @Nullable
    private WxMpXmlOutMessage toTextMessage(List<WechatReply> wechatReply) {
        // Picks one row at random from those with text, the same way image replies are picked.
        List<WechatReply> wechatReplyList = wechatReply.stream().filter(it -> StringUtils.isNotBlank(it.getText())).collect(Collectors.toList());
        if (!wechatReplyList.isEmpty()) {
            WechatReply reply = wechatReplyList.get(new Random().nextInt(wechatReplyList.size()));
            return WxMpXmlOutMessage.TEXT().content(reply.getText()).build();
        }
        return null;
    }
}
