/*
 * Logs WeCom users in and copies their profile fields from the WeCom directory. login exchanges an
 * OAuth code for a WeCom user id and passes it to initWechatUser, which delegates to WechatUserSdk
 * to find or create the user by cpUserId and an optional unionId. flushWechatUser then copies
 * mobile, email and sex from the WeCom user record onto that user.
 */
package com.prilalix.frame.wx.cp;

import com.prilalix.frame.core.FrameException;
import com.prilalix.frame.core.utils.JsonUtils;
import com.prilalix.frame.core.utils.StringUtils;
import com.prilalix.frame.jpa.CrudService;
import com.prilalix.frame.shiro.dao.UserRepository;
import com.prilalix.frame.shiro.entity.Sex;
import com.prilalix.frame.shiro.entity.User;
import com.prilalix.frame.wx.WechatUserSdk;
import com.fasterxml.jackson.databind.JsonNode;

import javax.validation.constraints.NotNull;

import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.cp.api.WxCpService;
import me.chanjar.weixin.cp.bean.Gender;
import me.chanjar.weixin.cp.bean.WxCpUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.transaction.annotation.Transactional;

public class WechatCpUserSdk extends CrudService<User, Long> {
    private static final Logger log = LoggerFactory.getLogger(WechatCpUserSdk.class);
    private static final String AD_QR_CODE_PREFIX = "parentId:";

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private WxCpService wxCpService;

    @Autowired
    private WechatUserSdk wechatUserSdk;

    @Transactional
    public User login(String code, @Nullable Long parentId) {
        try {
            Integer agentId = wxCpService.getWxCpConfigStorage().getAgentId();
            // The agent id comes from the injected service's config storage, so the code is
            // exchanged for the app that service was built for.
            String url = String.format("https://qyapi.weixin.qq.com/cgi-bin/user/getuserinfo?code=%s&agentid=%d", code, agentId);
            String responseText = wxCpService.get(url, null);
            JsonNode jsonNode = JsonUtils.parseAsNode(responseText);
            // asText(null) yields null when UserId is absent, which the blank check turns into a
            // FrameException carrying the whole response.
            String cpUserId = jsonNode.path("UserId").asText(null);
            if (StringUtils.isBlank(cpUserId)) {
                throw new FrameException("获取微信用户信息失败:" + jsonNode);
            }
            //通过cpUserId, 如果用户不存在创建用户
            return initWechatUser(cpUserId, null, parentId);
        } catch (WxErrorException e) {
            // WeCom API errors are rethrown as FrameException, keeping the cause.
            throw FrameException.of("微信登录失败：" + e.getMessage(), e);
        }
    }

    /**
     * A missing gender maps to MAN, MALE to MAN and any other value to WOMAN.
     */
    @Nullable
    public Sex sexOf(Gender gender) {
        if (gender == null) {
            return Sex.MAN;
        }
        return gender == Gender.MALE ? Sex.MAN : Sex.WOMAN;
    }

    @NotNull
    @Transactional
    public User initWechatUser(String cpUserId, @Nullable String unionId, @Nullable Long parentId) {
        return wechatUserSdk.initUser(parentId, unionId, null, null, cpUserId);
    }

    @NotNull
    @Transactional
    public User flushWechatUser(String cpUserId, @Nullable String unionId, @Nullable Long parentId) {
        User wechatUser = initWechatUser(cpUserId, unionId, parentId);
        flushWechatUser(wechatUser);
        return wechatUser;
    }


    @Transactional
    public void flushWechatUser(User wechatUser) {
        try {
            // A missing cpUserId escapes as an exception, because only WxErrorException is caught
            // below.
            if (StringUtils.isBlank(wechatUser.getCpUserId())) {
                throw new FrameException("user对象没有cpUserId");
            }
            WxCpUser wxCpUser = wxCpService.getUserService().getById(wechatUser.getCpUserId());
            // A blank mobile or email from WeCom leaves the stored value untouched.
            if (StringUtils.isNotBlank(wxCpUser.getMobile())) {
                wechatUser.setCpTel(wxCpUser.getMobile());
            }
            if (StringUtils.isNotBlank(wxCpUser.getEmail())) {
                wechatUser.setCpEmail(wxCpUser.getEmail());
            }
            if (sexOf(wxCpUser.getGender()) != null) {
                wechatUser.setSex(sexOf(wxCpUser.getGender()));
            }
        } catch (WxErrorException e) {
            log.info("刷新用户信息失败;" + e.getMessage());
        }
    }

}
