/*
 * Chooses an automatic reply for the official account from stored, non-hidden reply rows.
 * Subscribe replies depend on whether the follower is new. Text replies try an exact keyword first
 * and fall back to a contains search. The matched rows go through toMessage, which builds one
 * message of the first type, in a fixed order, that has a usable row, or returns null when none
 * qualifies.
 */
package com.prilalix.frame.wx.mp.service;

import com.prilalix.frame.core.utils.StringUtils;
import com.prilalix.frame.jpa.CrudService;
import com.prilalix.frame.wx.mp.dao.WechatReplyRepository;
import com.prilalix.frame.wx.mp.entity.WechatReply;
import com.prilalix.frame.wx.mp.vo.WechatReplyMessageType;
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
public class WechatReplySdk extends CrudService<WechatReply, Long> {
	@Autowired
	private WechatReplyRepository wechatReplyRepository;

	@Nullable
	public WxMpXmlOutMessage getSubscribeMessageReply(boolean newed) {

		// New followers get SUBSCRIBE_NEW rows and returning ones SUBSCRIBE_OLD; an empty result
		// means no reply rather than an error.
		WechatReplyType type = newed ? WechatReplyType.SUBSCRIBE_NEW : WechatReplyType.SUBSCRIBE_OLD;
		List<WechatReply> wechatReply = wechatReplyRepository.findByTypeAndHide(type, false);
		return wechatReply.isEmpty() ? null : toMessage(wechatReply);
	}

	@Nullable
	public WxMpXmlOutMessage getTextMessageReply(String text) {
		if (StringUtils.isBlank(text)) {
			return null;
		}
		List<WechatReply> wechatReply;
		// An exact keyword match wins; only when there is none is a contains search run, limited
		// to rows whose exact flag is false, so the text vip matches a keyword vip card only on
		// such a row.
		wechatReply =  wechatReplyRepository.findByTypeAndHideAndKeyword(WechatReplyType.USER_SEND,false, text);
		if (wechatReply.isEmpty()) {
			wechatReply = wechatReplyRepository.findByTypeAndHideAndExactAndKeywordLike(WechatReplyType.USER_SEND,false, false, "%"+text+"%");
		}
		return wechatReply.isEmpty() ? null : toMessage(wechatReply);
	}

	@Nullable
	private WxMpXmlOutMessage toMessage(List<WechatReply> wechatReply) {
		WxMpXmlOutMessage wxMpXmlOutMessage;
		wxMpXmlOutMessage = toNewsMessage(wechatReply);
		// Types are tried as news, image, text, video, voice; once an earlier type yields a
		// message, rows of later types in the same list are ignored.
		if (wxMpXmlOutMessage == null) {
			//图片
			wxMpXmlOutMessage = toImageMessage(wechatReply);
		}
		if (wxMpXmlOutMessage == null) {
			//文本
			wxMpXmlOutMessage = toTextMessage(wechatReply);
		}
		if (wxMpXmlOutMessage == null) {
			//视频
			wxMpXmlOutMessage = toVideoMessage(wechatReply);
		}
		if (wxMpXmlOutMessage == null) {
			//语音
			wxMpXmlOutMessage = toVoiceMessage(wechatReply);
		}
		return wxMpXmlOutMessage;
	}

	@Nullable
	private WxMpXmlOutMessage toNewsMessage(List<WechatReply> wechatReply) {

		// A news row counts only with a non-blank title and picture URL; description and link are
		// copied as they are and may be empty.
		List<WxMpXmlOutNewsMessage.Item> items = wechatReply.stream()
				.filter(it->it.getWechatReplyMessageType() == WechatReplyMessageType.NEWS
				&& StringUtils.isNotBlank(it.getTitle())
				&& StringUtils.isNotBlank(it.getPicUrl()))
				.map(it->{
					WxMpXmlOutNewsMessage.Item item = new WxMpXmlOutNewsMessage.Item();
					item.setTitle(it.getTitle());
					item.setDescription(it.getDescription());
					item.setPicUrl(it.getPicUrl());
					item.setUrl(it.getUrl());
					return item;
				}).collect(Collectors.toList());
		// Every qualifying row goes into one news message, in the order the repository returned
		// them, whereas the other types pick a single row.
		if (!items.isEmpty()){
			WxMpXmlOutNewsMessage.Item[] itemArray = items.toArray(new WxMpXmlOutNewsMessage.Item[0]);
			return WxMpXmlOutMessage.NEWS().addArticle(itemArray).build();
		}
		return null;
	}

	@Nullable
	private WxMpXmlOutMessage toImageMessage(List<WechatReply> wechatReply) {
		List<WechatReply> wechatReplyList = wechatReply.stream()
												.filter(it -> it.getWechatReplyMessageType() == WechatReplyMessageType.IMAGE
												&& StringUtils.isNotBlank(it.getMediaId()))
												.collect(Collectors.toList());
		if (!wechatReplyList.isEmpty()){
			// One qualifying row is picked uniformly at random, so with three image rows each is
			// sent about a third of the time; the list is non-empty here, as nextInt requires.
			WechatReply reply = wechatReplyList.get(new Random().nextInt(wechatReplyList.size()));
			String mediaId = reply.getMediaId();
			return WxMpXmlOutMessage.IMAGE().mediaId(mediaId).build();
		}
		return null;
	}

	@Nullable
	private WxMpXmlOutMessage toTextMessage(List<WechatReply> wechatReply) {
		List<WechatReply> wechatReplyList = wechatReply.stream()
				.filter(it -> it.getWechatReplyMessageType() == WechatReplyMessageType.TEXT
						&& StringUtils.isNotBlank(it.getText()))
				.collect(Collectors.toList());
		if (!wechatReplyList.isEmpty()){
			// Same random pick as for images, restricted to TEXT rows with non-blank text.
			WechatReply reply = wechatReplyList.get(new Random().nextInt(wechatReplyList.size()));
			return WxMpXmlOutMessage.TEXT().content(reply.getText()).build();
		}
		return null;
	}

	@Nullable
	private WxMpXmlOutMessage toVideoMessage(List<WechatReply> wechatReply) {
		List<WechatReply> wechatReplyList = wechatReply.stream()
				.filter(it -> it.getWechatReplyMessageType() == WechatReplyMessageType.VIDEO
						&& StringUtils.isNotBlank(it.getMediaId()))
				.collect(Collectors.toList());
		if (!wechatReplyList.isEmpty()){
			WechatReply reply = wechatReplyList.get(new Random().nextInt(wechatReplyList.size()));
			// Only mediaId is checked; title and description are passed through and may be null.
			return WxMpXmlOutMessage.VIDEO().mediaId(reply.getMediaId())
											.title(reply.getTitle())
											.description(reply.getDescription())
											.build();
		}
		return null;
	}
	@Nullable
	private WxMpXmlOutMessage toVoiceMessage(List<WechatReply> wechatReply) {
		List<WechatReply> wechatReplyList = wechatReply.stream()
				.filter(it -> it.getWechatReplyMessageType() == WechatReplyMessageType.VOICE
						&& StringUtils.isNotBlank(it.getMediaId()))
				.collect(Collectors.toList());
		if (!wechatReplyList.isEmpty()){
			// Voice replies need only a non-blank mediaId; one is chosen at random like the other
			// single-row types.
			WechatReply reply = wechatReplyList.get(new Random().nextInt(wechatReplyList.size()));
			return WxMpXmlOutMessage.VOICE().mediaId(reply.getMediaId()).build();
		}
		return null;
	}
}
