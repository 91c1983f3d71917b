/*
 * Covers the official account side of WeChat sign-in. It makes temporary promotion QR codes whose
 * scene encodes the promoter's user id, and reads that id back from event keys. login swaps an
 * OAuth code for a token. With the snsapi_userinfo scope it also fetches the WeChat profile and
 * copies sex, avatar, nickname and subscription onto the User. Creating and merging users is left
 * to WechatUserService, and this class only passes the official account openId in its slot.
 */
package com.prilalix.frame.wx.mp.service;

import com.prilalix.frame.core.FrameException;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.core.utils.StringUtils;
import com.prilalix.frame.jpa.CrudService;
import com.prilalix.frame.jpa.IEnumUtils;
import com.prilalix.frame.shiro.web.dao.UserRepository;
import com.prilalix.frame.shiro.web.entity.Sex;
import com.prilalix.frame.shiro.web.entity.User;
import com.prilalix.frame.wx.WechatUserService;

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
public class WechatMpUserServer extends CrudService<User, Long> {
    private static final Logger log = LoggerFactory.getLogger(WechatMpUserServer.class);

    private static final String AD_QR_CODE_PREFIX = "parentId:";

    @Autowired
    private UserRepository userRepository;
    @Autowired
    private WxMpService wxMpService;
    @Autowired
    private WechatUserService wechatUserService;

    public WxMpQrCodeTicket getAdQrCode(User user) {
        try {
            // The scene string is "parentId:" plus the user id, and it expires after 2592000
            // seconds, which is 30 days. eventKeyToUserId parses that string back.
            return wxMpService.getQrcodeService().qrCodeCreateTmpTicket(AD_QR_CODE_PREFIX + user.getId(), 2592000);
        } catch (WxErrorException e) {
            throw FrameException.of("获取推广码失败:" + e.getMessage(), e);
        }
    }

    @Nullable
    public String eventKeyToUserId(String eventKey) {
        if (StringUtils.isBlank(eventKey)) {
            return null;
        }
        int start = eventKey.indexOf(AD_QR_CODE_PREFIX);
        if (start != -1) {
            return eventKey.substring(start + AD_QR_CODE_PREFIX.length());
        }
        return null;
    }

    @Nullable
    public User getByOpenId(String openId) {
        return userRepository.getByOpenId(openId);
    }

    @Transactional
    public User login(String code, @Nullable Long parentId) {
        try {
            WxMpOAuth2AccessToken token = wxMpService.oauth2getAccessToken(code);
            // Only the snsapi_userinfo scope allows fetching the profile. Any other scope only
            // sets up the user from the openId and unionId.
            if ("snsapi_userinfo".equalsIgnoreCase(token.getScope())) {
                return flushWechatUser(token.getOpenId(), token.getUnionId(), parentId);
            } else {
                return initWechatUser(token.getOpenId(), token.getUnionId(), parentId);
            }
        } catch (WxErrorException e) {
            // Error code 40029 is first handed to Bizs.throwMsg with a message key. The generic
            // FrameException below is thrown when that call returns, and for every other code.
            if (e.getError().getErrorCode() == 40029) {
                Bizs.throwMsg("sys.wechat.cp.codeInvalid");
            }
            throw FrameException.of("微信登录失败：" + e.getMessage(), e);
        }
    }

    /**
     * 公众号取得性别
     */
    @Nullable
    public Sex sexOf(Object wxSex) {
        if (wxSex == null) {
            return Sex.UNKNOWN;
        }
        return IEnumUtils.getIEnumByValue(Sex.class, wxSex.toString());
    }

    @NotNull
    @Transactional
    public User initWechatUser(String openId, @Nullable String unionId, @Nullable Long parentId) {
        // The openId goes in the third argument of initUser, the official account slot.
        return wechatUserService.initUser(parentId, unionId, openId, null, null);
    }

    @NotNull
    @Transactional
    public User flushWechatUser(String openId, @Nullable String unionId, @Nullable Long parentId) {
        // The user is set up or found first, so the profile refresh below has a User with an
        // openId to work on.
        User wechatUser = initWechatUser(openId, unionId, parentId);
        flushWechatUser(wechatUser);
        return wechatUser;
    }

    @Transactional
    public void flushWechatUser(User user) {
        try {
            if (StringUtils.isBlank(user.getOpenId())) {
                throw new FrameException("user对象没有openId");
            }
            WxMpUser wxMpUser = wxMpService.getUserService().userInfo(user.getOpenId());
            // Only the unionId from the profile is merged. The other id slots are passed as null.
            wechatUserService.updateUser(user, wxMpUser.getUnionId(), null, null, null);
            // Sex, avatar, nickname and subscription change only when WeChat returns a usable
            // value, so missing fields keep the stored data.
            if (sexOf(wxMpUser.getSex()) != null) {
                user.setSex(sexOf(wxMpUser.getSex()));
            }
            if (StringUtils.isNotBlank(wxMpUser.getHeadImgUrl())) {
                user.setWechatImg(wxMpUser.getHeadImgUrl());
            }
            if (StringUtils.isNotBlank(wxMpUser.getNickname())) {
                user.setNickname(wxMpUser.getNickname());
            }
            if (wxMpUser.getSubscribe() != null) {
                user.setSubscribe(Boolean.TRUE.equals(wxMpUser.getSubscribe()));
            }
        } catch (WxErrorException e) {
            log.info("刷新用户信息失败;" + e.getMessage());
        }
    }
}
