/*
 * Signs a WeCom member in from an OAuth code and syncs their profile into the framework's User.
 * login asks the WeCom API which user id the code belongs to, using the agent id of the injected
 * WxCpService. It then hands that id to WechatUserSdk.initUser, which decides whether to create or
 * update the User. flushWechatUser also fetches the member's profile by id and copies the mobile,
 * email and gender onto the User.
 */
package com.prilalix.frame.wx.cp.service;

import com.prilalix.frame.auth.entity.User;
import com.prilalix.frame.auth.enums.Sex;
import com.prilalix.frame.core.exception.FrameException;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.core.utils.JsonUtils;
import com.prilalix.frame.core.utils.StringUtils;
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
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CpUserSdk {
    private static final Logger log = LoggerFactory.getLogger(CpUserSdk.class);

    @Autowired
    private WxCpService wxCpService;
    @Autowired
    private WechatUserSdk wechatUserSdk;

    /**
     * 初始化微信用户
     *
     * @param code     前端传递
     * @param parentId 上级
     * @return 用户对象
     */
    @Transactional
    public User login(String code, @Nullable Long parentId) {
        try {
            // The code must have been issued for this agent id, since the request names it.
            Integer agentId = wxCpService.getWxCpConfigStorage().getAgentId();
            String url = String.format("https://qyapi.weixin.qq.com/cgi-bin/user/getuserinfo?code=%s&agentid=%d",
                    code, agentId);
            String responseText = wxCpService.get(url, null);
            JsonNode jsonNode = JsonUtils.parseAsNode(responseText);

            // asText(null) gives null when UserId is missing; the blank check catches both missing
            // and empty values and puts the whole response in the error.
            String cpUserId = jsonNode.path("UserId").asText(null);
            if (StringUtils.isBlank(cpUserId)) {
                throw new FrameException("获取微信用户信息失败:" + jsonNode);
            }

            return initWechatUser(cpUserId, null, parentId);

        } catch (WxErrorException e) {
            // Only WxErrorException is wrapped here; the FrameException thrown above passes
            // through unchanged. 40029 (invalid code) becomes a user-facing message.
            if (e.getError().getErrorCode() == 40029) {
                Bizs.throwMsg("sys.wechat.cp.codeInvalid");
            }
            throw FrameException.of("微信登录失败：" + e.getMessage(), e);
        }
    }

    /**
     * 企业微信性别转换
     *
     * @param gender 企业微信性别
     * @return user性别
     */
    public @Nullable
    Sex sexOf(Gender gender) {
        // A null gender maps to MAN, MALE maps to MAN, and any other value maps to WOMAN, so the
        // result is never null.
        if (gender == null) {
            return Sex.MAN;
        }
        return gender == Gender.MALE ? Sex.MAN : Sex.WOMAN;
    }

    /**
     * 初始化或更新微信用户
     *
     * @param cpUserId 企业微信id
     * @param unionId  unionId
     * @param parentId 上级
     */
    @NotNull
    @Transactional
    public User initWechatUser(String cpUserId, @Nullable String unionId, @Nullable Long parentId) {
        // Only parentId, unionId and cpUserId are passed on; all other matching and saving happens
        // in WechatUserSdk.initUser.
        return wechatUserSdk.initUser(parentId, unionId, null, null, cpUserId);
    }

    /**
     * 初始化或更新微信用户
     *
     * @param cpUserId 企业微信id
     * @param unionId  unionId
     * @param parentId 上级
     */
    @NotNull
    @Transactional
    public User flushWechatUser(String cpUserId, @Nullable String unionId, @Nullable Long parentId) {
        User wechatUser = initWechatUser(cpUserId, unionId, parentId);
        // WeCom errors are only logged inside this overload, so the returned user may lack the
        // profile fields.
        this.flushWechatUser(wechatUser);

        return wechatUser;
    }

    @Transactional
    public void flushWechatUser(User wechatUser) {
        try {
            // A blank id throws FrameException, which the WxErrorException handler below does not
            // catch.
            if (StringUtils.isBlank(wechatUser.getCpUserId())) {
                throw new FrameException("user对象没有cpUserId");
            }

            WxCpUser wxCpUser = wxCpService.getUserService().getById(wechatUser.getCpUserId());

            // A blank mobile or email leaves the current value in place instead of clearing it.
            if (StringUtils.isNotBlank(wxCpUser.getMobile())) {
                wechatUser.setCpTel(wxCpUser.getMobile());
            }
            if (StringUtils.isNotBlank(wxCpUser.getEmail())) {
                wechatUser.setCpEmail(wxCpUser.getEmail());
            }
            // sexOf never returns null, so the gender is written on every successful fetch, and a
            // missing gender becomes MAN.
            if (sexOf(wxCpUser.getGender()) != null) {
                wechatUser.setSex(sexOf(wxCpUser.getGender()));
            }
        } catch (WxErrorException e) {
            // API failures are swallowed after an info log, so the method returns normally and
            // leaves the fields already set.
            log.info("刷新用户信息失败;" + e.getMessage());
        }
    }
}
