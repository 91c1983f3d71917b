/*
 * Links WeChat official-account users to local User records. getAdQrCode encodes a user id into a
 * temporary QR scene string with a fixed prefix, and eventKeyToUserId reads the id back out of a
 * scan event key. login exchanges an OAuth code for a token and creates or finds the user through
 * WechatUserSdk. It then copies profile fields from WeChat only when the profile scope was
 * granted. flushWechatUser loads the profile by openId and applies the same updates through
 * updateUser.
 */
package com.prilalix.frame.wx.mp.service;

import com.prilalix.frame.auth.dao.UserRepository;
import com.prilalix.frame.auth.entity.User;
import com.prilalix.frame.auth.enums.Sex;
import com.prilalix.frame.core.exception.FrameException;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.core.utils.StringUtils;
import com.prilalix.frame.jpa.utils.IEnumUtils;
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
public class MpUserSdk {

    private static final Logger log = LoggerFactory.getLogger(MpUserSdk.class);

    /**
     * Shared by getAdQrCode and eventKeyToUserId, so changing it breaks parsing of QR codes
     * already issued.
     */
    private static final String AD_QR_CODE_PREFIX = "parentId:";

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private WxMpService wxMpService;

    @Autowired
    private WechatUserSdk wechatUserSdk;

    /**
     * 用户推广二维码
     */
    public WxMpQrCodeTicket getAdQrCode(User user) {
        try {
            // The scene is "parentId:" plus the user id, for example "parentId:42". The lifetime
            // is 30*24*60*60 = 2592000 seconds, which is 30 days.
            return wxMpService.getQrcodeService().qrCodeCreateTmpTicket(AD_QR_CODE_PREFIX + user.getId(), 30*24*60*60);
        } catch (WxErrorException e) {
            throw FrameException.of("获取推广码失败:"+ e.getMessage(), e);
        }
    }

    @Nullable
    public String eventKeyToUserId(String eventKey) {
        if (StringUtils.isBlank(eventKey)) return null;
        // The prefix may appear anywhere in the key, and everything after it is returned
        // unchecked, so "abcparentId:42" yields "42".
        int start = eventKey.indexOf(AD_QR_CODE_PREFIX);
        if (start!=-1) {
            return eventKey.substring(start+AD_QR_CODE_PREFIX.length());
        }
        return null;
    }

    @Nullable
    public User getByOpenId(String openId) {
        return userRepository.getByOpenId(openId);
    }

    /**
     * 微信公众号用户认证登录
     * @param code 微信授权跳转返回码
     * @param parentId 推广码对应用户
     */
    @Transactional
    public User login(String code, @Nullable Long parentId) {
        try {
            WxMpOAuth2AccessToken token = wxMpService.oauth2getAccessToken(code);
            User user = initWechatUser(token.getOpenId(), token.getUnionId(), parentId);
            // Profile details are fetched only for the snsapi_userinfo scope. Other scopes return
            // a user built from openId and unionId alone.
            if ("snsapi_userinfo".equalsIgnoreCase(token.getScope())) {
                WxMpUser wxMpUser = wxMpService.oauth2getUserInfo(token, "zh_CN");
                updateUser(user, wxMpUser);
            }
            return user;
        } catch (WxErrorException e) {
            if (e.getError().getErrorCode()==40029) {
                // This code gets a dedicated message key, and other WeChat errors are wrapped in
                // FrameException.
                Bizs.throwMsg("sys.wechat.auth.codeInvalid");
            }
            throw FrameException.of("微信登录失败："+ e.getMessage(), e);
        }
    }

    @Nullable
    public Sex sexOf(Object wxSex) {
        if (wxSex==null) {
            // A missing value maps to UNKNOWN, while an unrecognised value can yield null from the
            // lookup.
            return Sex.UNKNOWN;
        }
        return IEnumUtils.getIEnumByValue(Sex.class, wxSex.toString());
    }

    /**
     * 初始化微信用户
     */
    @NotNull
    @Transactional
    public User initWechatUser(String openId, @Nullable String unionId, @Nullable Long parentId) {
        // A blank unionId is only logged, and the user is still created or found by openId.
        if (StringUtils.isBlank(unionId)) log.warn("微信授权无unionId:"+ unionId);
        return wechatUserSdk.initUser(parentId, unionId, openId, null, null);
    }

    /**
     * 刷新微信用户信息
     */
    @NotNull
    @Transactional
    public User flushWechatUser(String openId, @Nullable String unionId, @Nullable Long parentId) {
        User user = initWechatUser(openId, unionId, parentId);
        this.flushWechatUser(user);
        return user;
    }

    /**
     * 刷新微信用户信息
     */
    @Transactional
    public void flushWechatUser(User user) {
        try {
            // The FrameException is not caught by the WxErrorException handler below and reaches
            // the caller. WeChat errors are logged at info level and leave the user unchanged.
            if(StringUtils.isBlank(user.getOpenId())) throw new FrameException("user对象没有openId");
            WxMpUser wxMpUser = wxMpService.getUserService().userInfo(user.getOpenId());
            updateUser(user, wxMpUser);
        } catch (WxErrorException e) {
            log.info("刷新用户信息失败;"+e.getMessage());
        }
    }

    private void updateUser(User user, WxMpUser wxMpUser) {
        // WechatUserSdk updates the ids first. The later fields are copied only when WeChat
        // supplied a non-blank or non-null value, so existing data is never cleared.
        wechatUserSdk.updateUser(user, wxMpUser.getUnionId(), wxMpUser.getOpenId(), null, null);
        if (sexOf(wxMpUser.getSex())!=null) {
            user.setSex(sexOf(wxMpUser.getSex()));
        }
        if (StringUtils.isNotBlank(wxMpUser.getHeadImgUrl())) {
            user.setWechatImg(wxMpUser.getHeadImgUrl());
        }
        if (StringUtils.isNotBlank(wxMpUser.getNickname())) {
            user.setNickname(wxMpUser.getNickname());
        }
        if (wxMpUser.getSubscribe()!=null) {
            user.setSubscribe(Boolean.TRUE.equals(wxMpUser.getSubscribe()));
        }
    }
}
