/*
 * Spring service that turns stored MpReply rows into passive reply XML messages. There are two
 * entry points. getSubscribeMessageReply uses the new- or returning-user subscription type.
 * getTextMessageReply tries an exact keyword match first, then a LIKE match among rows not marked
 * exact. Both hand the matched rows to toMessage, which tries kinds in a fixed priority: news,
 * image, text, video, voice. News merges every valid row, while each other kind picks one valid
 * row at random. Every path returns null when no usable reply exists.
 */
package com.prilalix.frame.wx.mp.service;

import com.prilalix.frame.core.utils.StringUtils;
import com.prilalix.frame.wx.mp.dao.MpReplyRepository;
import com.prilalix.frame.wx.mp.entity.MpReply;
import com.prilalix.frame.wx.mp.enums.MpReplyMessageType;
import com.prilalix.frame.wx.mp.enums.MpReplyType;

import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import me.chanjar.weixin.mp.bean.message.WxMpXmlOutMessage;
import me.chanjar.weixin.mp.bean.message.WxMpXmlOutNewsMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

/**
 * 微信回复
 */
@Service
public class MpReplySdk {
    @Autowired
    private MpReplyRepository wechatReplyRepository;

    /**
     * 获取关注回复
     *
     * @param newed 是否是新用户注册,新用户注册为true,老用户关注为false
     * @return 回复消息, 无回复返回null
     */
    @Nullable
    public WxMpXmlOutMessage getSubscribeMessageReply(boolean newed) {
        final MpReplyType type = newed ? MpReplyType.SUBSCRIBE_NEW : MpReplyType.SUBSCRIBE_OLD;
        // Judging by the derived-query name, this selects rows of that type whose hide flag is
        // false.
        final List<MpReply> wechatReply = wechatReplyRepository.findByTypeAndHide(type, false);
        // An empty result returns null at once. toMessage may still return null if no row passes
        // its per-kind checks.
        return wechatReply.isEmpty() ? null : toMessage(wechatReply);
    }

    /**
     * 获取文字信息回复
     *
     * @param text 消息文本
     * @return 回复消息, 无回复返回null
     */
    @Nullable
    public WxMpXmlOutMessage getTextMessageReply(String text) {
        // Null, empty or whitespace-only text returns null before any query, so a blank text never
        // reaches the "%" + text + "%" pattern below.
        if (StringUtils.isBlank(text)) {
            return null;
        }
        // An exact keyword match wins. The fuzzy query runs only when this finds no visible
        // USER_SEND row.
        List<MpReply> wechatReply = wechatReplyRepository.findByTypeAndKeywordAndHideFalse(MpReplyType.USER_SEND, text);
        if (wechatReply.isEmpty()) {
            // Containment match limited to rows whose exact flag is false. For example, text "hi"
            // becomes "%hi%" and matches a keyword such as "say hi there".
            wechatReply = wechatReplyRepository.findByTypeAndHideAndExactAndKeywordLike(MpReplyType.USER_SEND, false, false, ("%" + text + "%"));
        }
        return wechatReply.isEmpty() ? null : toMessage(wechatReply);
    }

    /**
     * @param wechatReply 回复列表
     * @return 按消息类型优先级生成的微信消息, 无合法回复返回null
     */
    @Nullable
    private WxMpXmlOutMessage toMessage(List<MpReply> wechatReply) {
        // 优先级顺序
        WxMpXmlOutMessage wxMpXmlOutMessage = toNewsMessage(wechatReply);
        // Each later kind is tried only while the result is still null. A list holding both a
        // valid news row and a valid text row therefore yields only the news message.
        if (wxMpXmlOutMessage == null) {
            wxMpXmlOutMessage = toImageMessage(wechatReply);
        }
        if (wxMpXmlOutMessage == null) {
            wxMpXmlOutMessage = toTextMessage(wechatReply);
        }
        if (wxMpXmlOutMessage == null) {
            wxMpXmlOutMessage = toVideoMessage(wechatReply);
        }
        if (wxMpXmlOutMessage == null) {
            wxMpXmlOutMessage = toVoiceMessage(wechatReply);
        }
        return wxMpXmlOutMessage;
    }

    /**
     * 生成图文回复,
     *
     * @param wechatReply 微信回复列表
     * @return 返回所有图文回复组成的图文回复, 若不存在合法的图文回复返回null
     */
    @Nullable
    private WxMpXmlOutMessage toNewsMessage(List<MpReply> wechatReply) {
        // A news row counts only with a non-blank title and picUrl. Its description and url are
        // copied as they are and may be blank or null.
        final List<WxMpXmlOutNewsMessage.Item> items = wechatReply.stream()
            .filter(it -> it.getMpReplyMessageType() == MpReplyMessageType.NEWS
                && StringUtils.isNotBlank(it.getTitle())
                && StringUtils.isNotBlank(it.getPicUrl()))
            .map(it -> {
                final WxMpXmlOutNewsMessage.Item item = new WxMpXmlOutNewsMessage.Item();
                item.setTitle(it.getTitle());
                item.setDescription(it.getDescription());
                item.setPicUrl(it.getPicUrl());
                item.setUrl(it.getUrl());
                return item;
            })
            .collect(Collectors.toList());
        if (!items.isEmpty()) {
            // Every valid news row becomes one article of a single message, in the repository's
            // list order.
            final WxMpXmlOutNewsMessage.Item[] itemArray = items.toArray(new WxMpXmlOutNewsMessage.Item[0]);
            return WxMpXmlOutMessage.NEWS().addArticle(itemArray).build();
        }
        return null;
    }

    /**
     * 生成图片回复, 从符合条件的回复中随机选取一个
     *
     * @param wechatReply 微信回复列表
     * @return 随机选取的符合条件的回复, 若不存在合法的图片回复返回null
     */
    @Nullable
    private WxMpXmlOutMessage toImageMessage(List<MpReply> wechatReply) {
        final List<MpReply> wechatReplyList = wechatReply.stream()
            .filter(it -> it.getMpReplyMessageType() == MpReplyMessageType.IMAGE && StringUtils.isNotBlank(it.getMediaId()))
            .collect(Collectors.toList());
        if (!wechatReplyList.isEmpty()) {
            // A new Random draws a uniform index. With 3 valid image rows, nextInt(3) returns 0, 1
            // or 2, so replies can differ between calls.
            final MpReply reply = wechatReplyList.get(new Random().nextInt(wechatReplyList.size()));
            final String mediaId = reply.getMediaId();
            return WxMpXmlOutMessage.IMAGE().mediaId(mediaId).build();
        }
        return null;
    }

    /**
     * 生成文字回复, 从符合条件的回复中随机选取一个
     *
     * @param wechatReply 微信回复列表
     * @return 随机选取的符合条件的回复, 若不存在合法的文字回复返回null
     */
    @Nullable
    private WxMpXmlOutMessage toTextMessage(List<MpReply> wechatReply) {
        final List<MpReply> wechatReplyList = wechatReply.stream()
            .filter(it -> it.getMpReplyMessageType() == MpReplyMessageType.TEXT && StringUtils.isNotBlank(it.getText()))
            .collect(Collectors.toList());
        if (!wechatReplyList.isEmpty()) {
            // The text filter above guarantees the content is not blank.
            final MpReply reply = wechatReplyList.get(new Random().nextInt(wechatReplyList.size()));
            return WxMpXmlOutMessage.TEXT().content(reply.getText()).build();
        }
        return null;
    }

    /**
     * 生成视频回复, 从符合条件的回复中随机选取一个
     *
     * @param wechatReply 微信回复列表
     * @return 随机选取的符合条件的回复, 若不存在合法的视频回复返回null
     */
    @Nullable
    private WxMpXmlOutMessage toVideoMessage(List<MpReply> wechatReply) {
        final List<MpReply> wechatReplyList = wechatReply.stream()
            .filter(it -> it.getMpReplyMessageType() == MpReplyMessageType.VIDEO && StringUtils.isNotBlank(it.getMediaId()))
            .collect(Collectors.toList());
        if (!wechatReplyList.isEmpty()) {
            final MpReply reply = wechatReplyList.get(new Random().nextInt(wechatReplyList.size()));
            // Only mediaId is checked, so title and description are passed through even when null.
            return WxMpXmlOutMessage.VIDEO()
                .mediaId(reply.getMediaId())
                .title(reply.getTitle())
                .description(reply.getDescription()).build();
        }
        return null;
    }

    /**
     * 生成语音回复, 从符合条件的回复中随机选取一个
     *
     * @param wechatReply 微信回复列表
     * @return 随机选取的符合条件的回复, 若不存在合法的语音回复返回null
     */
    @Nullable
    private WxMpXmlOutMessage toVoiceMessage(List<MpReply> wechatReply) {
        final List<MpReply> wechatReplyList = wechatReply.stream()
            .filter(it -> it.getMpReplyMessageType() == MpReplyMessageType.VOICE && StringUtils.isNotBlank(it.getMediaId()))
            .collect(Collectors.toList());
        if (!wechatReplyList.isEmpty()) {
            // Voice replies need only a non-blank mediaId and carry no title or description.
            final MpReply reply = wechatReplyList.get(new Random().nextInt(wechatReplyList.size()));
            return WxMpXmlOutMessage.VOICE().mediaId(reply.getMediaId()).build();
        }
        return null;
    }
}
