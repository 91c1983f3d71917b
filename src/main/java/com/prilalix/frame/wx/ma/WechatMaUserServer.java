/*
 * Signs users in through the WeChat mini program and keeps their profile and phone data on the
 * local User entity. login trades the client's code for a session, stores the session key in Redis
 * under the openId, then hands the openId and unionId to WechatUserService to find or create the
 * User. updateUserInfo and updateTel copy data from decoded mini program payloads onto a User the
 * caller already holds, and getSessionKey reads back the key saved during login.
 */
package com.prilalix.frame.wx.ma;

import cn.binarywang.wx.miniapp.api.WxMaService;
import cn.binarywang.wx.miniapp.bean.WxMaJscode2SessionResult;
import cn.binarywang.wx.miniapp.bean.WxMaPhoneNumberInfo;
import cn.binarywang.wx.miniapp.bean.WxMaUserInfo;

import com.prilalix.frame.core.FrameException;
import com.prilalix.frame.core.utils.StringUtils;
import com.prilalix.frame.jpa.CrudService;
import com.prilalix.frame.jpa.IEnumUtils;
import com.prilalix.frame.redis.RedisService;
import com.prilalix.frame.shiro.web.dao.UserRepository;
import com.prilalix.frame.shiro.web.entity.Sex;
import com.prilalix.frame.shiro.web.entity.User;
import com.prilalix.frame.shiro.web.server.UserServer;
import com.prilalix.frame.wx.WechatUserService;

import javax.validation.constraints.NotNull;

import me.chanjar.weixin.common.error.WxErrorException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WechatMaUserServer extends CrudService<User, Long> {
    private static final Logger log = LoggerFactory.getLogger(WechatMaUserServer.class);

    private static final String AD_QR_CODE_PREFIX = "parentId:";

    @Autowired
    private UserRepository userRepository;
    @Autowired
    private WxMaService wxMaService;
    @Autowired
    private UserServer userServer;
    @Autowired
    private RedisService redisService;
    @Autowired
    private WechatUserService wechatUserService;

    @Transactional
    public User login(String code, @Nullable Long parentId) {
        try {
            WxMaJscode2SessionResult sessionInfo = wxMaService.getUserService().getSessionInfo(code);
            // The session key is saved before the user is set up, so it can be looked up by openId
            // later.
            updateSessionKey(sessionInfo.getOpenid(), sessionInfo.getSessionKey());
            return initWechatUser(sessionInfo.getOpenid(), sessionInfo.getUnionid(), parentId);
        } catch (WxErrorException e) {
            throw FrameException.of("微信登录失败：" + e.getMessage(), e);
        }
    }

    /**
     * 更新session_key
     *
     * @param openId     openId
     * @param sessionKey sessionKey
     */
    public void updateSessionKey(String openId, String sessionKey) {
        // The value goes into the "WechatMaUserServer:sessionKey" namespace with the openId as its
        // key, so a second login for the same openId replaces the earlier key.
        redisService.set("WechatMaUserServer:sessionKey", openId, sessionKey);
    }

    @Nullable
    public String getSessionKey(String openId) {
        return redisService.get("WechatMaUserServer:sessionKey", openId);
    }


    /**
     * 小程序取得性别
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
    public User initWechatUser(String maOpenId, @Nullable String unionId, @Nullable Long parentId) {
        // The openId goes in the fourth argument of initUser, the mini program slot. The two other
        // id slots stay null because this path never sees them.
        return wechatUserService.initUser(parentId, unionId, null, maOpenId, null);
    }

    @NotNull
    @Transactional
    public void updateUserInfo(User user, WxMaUserInfo info) {
        // The unionId and mini program openId from the payload are merged first. The avatar and
        // nickname then pass the current value to StringUtils.blankAs as the fallback. Sex is
        // always overwritten, so a payload without a gender sets it to UNKNOWN.
        wechatUserService.updateUser(user, info.getUnionId(), null, info.getOpenId(), null);
        user.setWechatImg(StringUtils.blankAs(info.getAvatarUrl(), user.getWechatImg()));
        user.setNickname(StringUtils.blankAs(info.getNickName(), user.getNickname()));
        user.setSex(sexOf(info.getGender()));
    }

    @NotNull
    @Transactional
    public void updateTel(User user, WxMaPhoneNumberInfo info) {
        // A blank number changes nothing.
        String tel = info.getPurePhoneNumber();
        if (StringUtils.isBlank(tel)) {
            return;
        }
        // The number becomes the main tel only if no User already has it, so two accounts never
        // share it. The mini program tel is always set. If this user already holds the number,
        // getByTel finds them, and tel keeps the same value.
        if (userRepository.getByTel(tel) == null) {
            user.setTel(tel);
        }
        user.setMaTel(tel);
    }
}
