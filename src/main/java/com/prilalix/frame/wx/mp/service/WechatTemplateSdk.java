/*
 * Prepares and sends WeChat template messages. completeTemplate fills a template's WeChat id,
 * title and content, either reusing an earlier synced row for the same template code or
 * registering the code with WeChat. postTemplateMsg loads an enabled template by code, substitutes
 * caller arguments into each field and hands the message to MqSdk for the configured queue instead
 * of sending it. sendWxMpTemplateMessage is the call that delivers a message to WeChat, with
 * retries.
 */
package com.prilalix.frame.wx.mp.service;

import com.prilalix.frame.core.FrameException;
import com.prilalix.frame.core.utils.StringUtils;
import com.prilalix.frame.jpa.CrudService;
import com.prilalix.frame.rabbitmq.MqSdk;
import com.prilalix.frame.wx.mp.configuration.WxMpProperties;
import com.prilalix.frame.wx.mp.dao.WechatTemplateRepository;
import com.prilalix.frame.wx.mp.entity.WechatTemplate;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.bean.template.WxMpTemplateData;
import me.chanjar.weixin.mp.bean.template.WxMpTemplateMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WechatTemplateSdk extends CrudService<WechatTemplate, Long> {
	private static final Logger log = LoggerFactory.getLogger(WechatTemplateSdk.class);
	@Autowired
	private MqSdk mqSdk;
	@Autowired
	private WxMpService wxMpService;
	@Autowired
	private WxMpProperties properties;
	@Autowired
	private WechatTemplateRepository wechatTemplateRepository;

	@Transactional
	public void completeTemplate(WechatTemplate wechatTemplate){
		// Without a template code there is nothing to sync, so the entity is left untouched.
		if (StringUtils.isBlank(wechatTemplate.getTemplateCode())){
			return;
		}
		WechatTemplate template = getFirstByTemplateCodeAndTemplateId(wechatTemplate.getTemplateCode());
		//之前已经同步过了，直接应用
		if (template != null){
			wechatTemplate.setTemplateId(template.getTemplateId());
			wechatTemplate.setTemplateTitle(template.getTemplateTitle());
			wechatTemplate.setTemplateContent(template.getTemplateContent());
		}else {//没有同步过，拿到该code在微信平台去同步一次
			try {
				// The new template id is kept even if the following listing finds no template with
				// that id, in which case title and content stay unset.
				String templateId = wxMpService.getTemplateMsgService().addTemplate(wechatTemplate.getTemplateCode());
				wechatTemplate.setTemplateId(templateId);
				wxMpService.getTemplateMsgService().getAllPrivateTemplate().stream()
						.filter(it->Objects.equals(templateId,it.getTemplateId()))
						.findAny().ifPresent(it->{
							wechatTemplate.setTemplateTitle(it.getTitle());
							wechatTemplate.setTemplateContent(it.getContent());
						});
			} catch (WxErrorException e) {
				throw FrameException.of("同步模板失败:"+e.getMessage(),e);
			}
		}
	}

	@Nullable
	public WechatTemplate getFirstByTemplateCodeAndTemplateId(String templateCode) {
		return wechatTemplateRepository.getFirstByTemplateCodeAndTemplateIdNotNull(templateCode);
	}

	public WechatTemplate readFirstByCodeAndIsDisableFalse(String code) {
		WechatTemplate template = wechatTemplateRepository.getFirstByCodeAndIsDisableFalse(code);
		// A missing or disabled code is an error rather than a null, so postTemplateMsg by code
		// fails before building anything.
		if (template == null){
			throw new FrameException(String.format("微信消息模板代码[%s]不存在", code));
		}
		return template;
	}

	public void postTemplateMsg(String code, String toUserOpenId, Map<String, String> args) {
		postTemplateMsg(readFirstByCodeAndIsDisableFalse(code), toUserOpenId, args);
	}

	public void postTemplateMsg(WechatTemplate template, String toUserOpenId, Map<String, String> args) {
		WxMpTemplateMessage wxMpTemplateMessage = new WxMpTemplateMessage();
		wxMpTemplateMessage.setTemplateId(template.getTemplateId());
		wxMpTemplateMessage.setToUser(toUserOpenId);
		// The link goes through the same placeholder substitution as the data fields; a null
		// template URL stays null.
		wxMpTemplateMessage.setUrl(wxMpTemplateDataOf("url",template.getUrl(),args).getValue());
		//小程序
		if (StringUtils.isNotBlank(template.getMaAppid())){
			WxMpTemplateMessage.MiniProgram miniProgram = new WxMpTemplateMessage.MiniProgram();
			miniProgram.setAppid(template.getMaAppid());
			miniProgram.setPagePath(wxMpTemplateDataOf("path", template.getMaPagePath(), args).getValue());
			wxMpTemplateMessage.setMiniProgram(miniProgram);
		}
		// All seven data entries are always sent, even those whose template value is null; the
		// template's remarks fill the entry named remark.
		wxMpTemplateMessage.setData(Arrays.asList(
				wxMpTemplateDataOf("first", template.getFirst(), args),
				wxMpTemplateDataOf("keyword1", template.getKeyword1(), args),
				wxMpTemplateDataOf("keyword2", template.getKeyword2(), args),
				wxMpTemplateDataOf("keyword3", template.getKeyword3(), args),
				wxMpTemplateDataOf("keyword4", template.getKeyword4(), args),
				wxMpTemplateDataOf("keyword5", template.getKeyword5(), args),
				wxMpTemplateDataOf("remark", template.getRemarks(), args)
		));
		mqSdk.send(properties.getTemplateQueue(), wxMpTemplateMessage);
	}

	/**
	 *  重试:
	 * 1.首次间隔3ms, multiplier: 间隔乘数
	 * 2.没有恢复的方法，重试用尽后抛出异常
	 * */
	@Retryable(backoff = @Backoff(delay = 3, multiplier = 1.5))
	public void sendWxMpTemplateMessage(WxMpTemplateMessage wxMpTemplateMessage) {
		// Retries happen only when this is called through the Spring proxy, and only for the
		// FrameException thrown for unlisted codes; with Spring Retry's default of three attempts
		// the waits are 3 ms then 4.5 ms.
		try {
			wxMpService.getTemplateMsgService().sendTemplateMsg(wxMpTemplateMessage);
		} catch (WxErrorException e) {
			//40164    this ip address is not on the whitelist
			if (e.getError().getErrorCode() == 40164){
				log.warn("模板消息发送失败，当前ip未添加到微信ip白名单中:"+e.getMessage());
			}else
			//    40003    invalid openid
			if (e.getError().getErrorCode() == 40003){
				log.warn("模板消息发送失败，openId无效:"+e.getMessage());
			}else
			// 43004    require subscribe
			if (e.getError().getErrorCode() == 43004){
				log.warn("模板消息发送失败，用户未关注公众号:"+e.getMessage());
			}else
				// 41002    appid missing
				if (e.getError().getErrorCode() == 41002){
					log.warn("模板消息发送失败，appId错误:"+e.getMessage());
				}else
					//40037    invalid template_id
					if (e.getError().getErrorCode() == 40037){
						log.warn("模板消息发送失败，模板不存在:"+e.getMessage());
					}
			else {
				throw FrameException.of("模板消息发送失败:"+wxMpTemplateMessage.toJson(),e);
			}
		}
	}

	private WxMpTemplateData wxMpTemplateDataOf(String name, String templateValue, Map<String, String> args) {
		WxMpTemplateData wxMpTemplateData = new WxMpTemplateData();
		wxMpTemplateData.setName(name);
		wxMpTemplateData.setValue(templateValue);
		// A null template value is returned as is, leaving that entry empty in the sent message.
		if (templateValue == null){
			return wxMpTemplateData;
		}
		// Each non-null argument replaces every literal occurrence of its key, so template "Order
		// #no# paid" with args {#no#=A1} becomes "Order A1 paid"; keys are not patterns, and a
		// replaced value containing another key may be replaced again depending on map order.
		args.entrySet().stream()
				.filter(it->it.getValue()!=null)
				.forEach(it-> {
					wxMpTemplateData.setValue(wxMpTemplateData.getValue().replace(it.getKey(), it.getValue()));
				});
		return wxMpTemplateData;
	}
}
