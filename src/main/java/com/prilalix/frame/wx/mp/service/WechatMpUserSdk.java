/*
 * Ties WeChat official-account identities to local User records. login exchanges an OAuth code for
 * openId and unionId and has WechatUserSdk create or find the user. Only for the snsapi_userinfo
 * scope does it also copy the WeChat profile onto that user. flushWechatUser refreshes the same
 * profile by openId. getAdQrCode issues a temporary QR code whose scene string carries the user
 * id, and eventKeyToUserId reads that id back from a scan event key.
 */
package com.prilalix.frame.wx.mp.service;

import com.prilalix.frame.core.FrameException;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.core.utils.StringUtils;
import com.prilalix.frame.jpa.CrudService;
import com.prilalix.frame.jpa.utils.IEnumUtils;
import com.prilalix.frame.shiro.dao.UserRepository;
import com.prilalix.frame.shiro.entity.Sex;
import com.prilalix.frame.shiro.entity.User;
import com.prilalix.frame.wx.WechatUserSdk;

import javax.validation.constraints.NotNull;

import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.bean.result.WxMpOAuth2AccessToken;
import me.chanjar.weixin.mp.bean.result.WxMpQrCodeTicket;
import me.chanjar.weixin.mp.bean.result.WxMpUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WechatMpUserSdk extends CrudService<User, Long> {
	private static final Logger log = LoggerFactory.getLogger(WechatMpUserSdk.class);

	/**
	 * Shared by getAdQrCode and eventKeyToUserId; changing it stops keys of codes already issued
	 * from being decoded.
	 */
	private static final String AD_QR_CODE_PREFIX = "parentId:";

	@Autowired
	private UserRepository userRepository;
	@Autowired
	private WxMpService wxMpService;
	@Autowired
	private WechatUserSdk wechatUserSdk;

	/**
	 * 获取推广二维码
	 */
	public WxMpQrCodeTicket getAdQrCode(User user) {
		try {
			// The scene string is the prefix plus the user id, so user 42 gives parentId:42; the
			// expiry 30*24*60*60 is 2592000 seconds, thirty days.
			return this.wxMpService.getQrcodeService().qrCodeCreateTmpTicket(AD_QR_CODE_PREFIX + user.getId(),
					30 * 24 * 60 * 60);
		} catch (WxErrorException e) {
			throw FrameException.of("获取推广码失败:"+e.getMessage(), e);
		}
	}

	@Nullable
	public String eventKeyToUserId(String eventKey){
		if(StringUtils.isBlank(eventKey)){
			return null;
		}
		// The prefix may sit anywhere in the key and whatever precedes it is skipped, so a key
		// ending in parentId:42 yields "42"; the text is not checked to be numeric.
		int i = eventKey.indexOf(AD_QR_CODE_PREFIX);
		if (i != -1){
			return eventKey.substring(i+AD_QR_CODE_PREFIX.length());
		}else {
			return null;
		}
	}

	@Nullable
	public User getByOpenId(String openId){
		return userRepository.getByOpenId(openId);
	}

	@Transactional
	public User login(String code, @Nullable Long parentId) {
		try {
			WxMpOAuth2AccessToken wxMpOAuth2AccessToken = wxMpService.oauth2getAccessToken(code);
			User user = initWechatUser(wxMpOAuth2AccessToken.getOpenId(),wxMpOAuth2AccessToken.getUnionId(),parentId);
			// Only the userinfo scope allows the profile call; with any other scope the user keeps
			// just what initWechatUser set.
			if ("snsapi_userinfo".equalsIgnoreCase(wxMpOAuth2AccessToken.getScope())){
				WxMpUser wxMpUser = wxMpService.oauth2getUserInfo(wxMpOAuth2AccessToken,"zh_CN");
                updateUser(user,wxMpUser);
			}
			return user;
		} catch (WxErrorException e) {
			// Error code 40029 goes to Bizs.throwMsg with the message key
			// sys.wechat.auth.codeInvalid; other codes become a FrameException carrying the WeChat
			// message.
			if (e.getError().getErrorCode() == 40029){
				Bizs.throwMsg("sys.wechat.auth.codeInvalid");
			}
			throw FrameException.of("微信登录失败："+e.getMessage(), e);
		}
	}

	@Nullable
	public Sex sexOf(Object wxSex) {
        // A missing WeChat sex maps to UNKNOWN; otherwise its string form is looked up among Sex
        // values, and a null result makes updateUser leave sex unchanged.
        if (wxSex == null) {
            return Sex.UNKNOWN;
        } else {
            return IEnumUtils.getIEnumByValue(Sex.class, wxSex.toString());
        }
    }

	@Transactional
	public @NotNull User initWechatUser(String openId, @Nullable String unionId, @Nullable Long parentId) {
		// A blank unionId is only logged; the user is still initialised from openId and parentId.
		if(StringUtils.isBlank(unionId)){
			log.warn("微信授权无unionId:"+unionId);
		}
		return wechatUserSdk.initUser(parentId, unionId,openId,null,null);
	}


	@Transactional
	public @NotNull User flushWechatUser(String openId, @Nullable String unionId, @Nullable Long parentId) {
		User user = initWechatUser(openId, unionId, parentId);
		flushWechatUser(user);
		return user;
	}

	@Transactional
	public void flushWechatUser(User user) {
		try {
			// A missing openId fails at once with FrameException, while WeChat API errors below
			// are only logged at info level and leave the user unchanged.
			if (StringUtils.isBlank(user.getOpenId())) {
				throw new FrameException("user对象没有openId");
			}
			WxMpUser wxMpUser = wxMpService.getUserService().userInfo(user.getOpenId());
			updateUser(user, wxMpUser);
		} catch (WxErrorException e) {
			log.info("刷新用户信息失败;" + e.getMessage());
		}
	}

	private void updateUser(User user, WxMpUser wxMpUser) {
        wechatUserSdk.updateUser(user,wxMpUser.getUnionId(),wxMpUser.getOpenId(),null,null);
        // Each profile field is copied only when WeChat supplies a value, so blank or null data
        // never overwrites what the user already holds.
        if (sexOf(wxMpUser.getSex())!=null) user.setSex(sexOf(wxMpUser.getSex()));
        if (StringUtils.isNotBlank(wxMpUser.getHeadImgUrl())) user.setWechatImg(wxMpUser.getHeadImgUrl());
        if (StringUtils.isNotBlank(wxMpUser.getNickname())) user.setNickname(wxMpUser.getNickname());
        if (wxMpUser.getSubscribe()!=null) user.setSubscribe(Boolean.TRUE.equals(wxMpUser.getSubscribe()));
	}
}
