/*
 * Signs in enterprise WeChat members and copies their directory data into platform users. login
 * exchanges an OAuth code for the member's UserId, then initWechatUser finds or creates the
 * matching user through WechatUserService by that id. flushWechatUser then reads mobile, email and
 * gender from the directory and sets them on the user.
 */
package com.prilalix.frame.wx.cp;

import com.prilalix.frame.core.FrameException;
import com.prilalix.frame.core.utils.JsonUtils;
import com.prilalix.frame.core.utils.StringUtils;
import com.prilalix.frame.jpa.CrudService;
import com.prilalix.frame.shiro.web.dao.UserRepository;
import com.prilalix.frame.shiro.web.entity.Sex;
import com.prilalix.frame.shiro.web.entity.User;
import com.prilalix.frame.wx.WechatUserService;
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

public class WechatCpUserServer extends CrudService<User, Long> {
    private final static Logger log = LoggerFactory.getLogger(WechatCpUserServer.class);

    private final static String AD_QR_CODE_PREFIX = "parentId:";

    @Autowired
    private UserRepository userRepository;
    @Autowired
    private WxCpService wxCpService;
    @Autowired
    private WechatUserService wechatUserService;

    @Transactional
    public User login(String code, @Nullable Long parentId) {
        try {
            Integer agentId = wxCpService.getWxCpConfigStorage().getAgentId();
            // The agent id comes from the configured storage; the response is parsed as JSON and
            // its UserId field is the member id.
            String url = String.format("https://qyapi.weixin.qq.com/cgi-bin/user/getuserinfo?code=%s&agentid=%d", code, agentId);
            String responseText = wxCpService.get(url, null);
            JsonNode jsonNode = JsonUtils.parseAsNode(responseText);
            JsonNode userIdNode = jsonNode.get("UserId");
            // A missing or JSON-null UserId ends as null, so the blank check below throws with the
            // whole response in the message.
            String cpUserId = userIdNode == null ? null : userIdNode.asText(null);
            if (StringUtils.isBlank(cpUserId)) {
                throw new FrameException("获取微信用户信息失败:" + jsonNode);
            }

            return this.initWechatUser(cpUserId, null, parentId);
        } catch (WxErrorException e) {
            // API errors from the request are rethrown as FrameException with the cause kept.
            throw FrameException.of("微信登录失败：" + e.getMessage(), e);
        }
    }


    /**
     * null and MALE map to MAN; any other gender maps to WOMAN.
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
        // openId and maOpenId are passed as null, so only unionId and cpUserId take part in lookup
        // and binding.
        return wechatUserService.initUser(parentId, unionId, null, null, cpUserId);
    }

    @NotNull
    @Transactional
    public User flushWechatUser(String cpUserId, @Nullable String unionId, @Nullable Long parentId) {
        User wechatUser = this.initWechatUser(cpUserId, unionId, parentId);
        this.flushWechatUser(wechatUser);
        return wechatUser;
    }

    /**
     * A blank cpUserId throws FrameException, which is not caught here; a WxErrorException from
     * the directory call is only logged, leaving the user unchanged. Mobile and email overwrite
     * stored values only when non-blank.
     */
    @Transactional
    public void flushWechatUser(User wechatUser) {
        try {
            if (StringUtils.isBlank(wechatUser.getCpUserId())) {
                throw new FrameException("user对象没有cpUserId");
            }
            WxCpUser wxCpUser = wxCpService.getUserService().getById(wechatUser.getCpUserId());
            if (StringUtils.isNotBlank(wxCpUser.getMobile())) {
                wechatUser.setCpTel(wxCpUser.getMobile());
            }
            if (StringUtils.isNotBlank(wxCpUser.getEmail())) {
                wechatUser.setCpEmail(wxCpUser.getEmail());
            }
            if (this.sexOf(wxCpUser.getGender()) != null) {
                wechatUser.setSex(this.sexOf(wxCpUser.getGender()));
            }
        } catch (WxErrorException e) {
            log.info("刷新用户信息失败;" + e.getMessage());
        }
    }

}
