/*
 * Links a WeChat mini-program login to a local User and keeps each openId's session key in Redis.
 * codeToSessionKey exchanges a login code with WeChat and stores the returned key through
 * updateSessionKey, which keeps the latest key for 30 days and the key it replaced for 5 minutes.
 * useSessionKey reads those two entries to run an action that needs a key, trying the newest one
 * first. login maps the WeChat profile onto a user that WechatUserSdk finds or creates, and
 * updateTel copies a phone number onto a user.
 */
package com.prilalix.frame.wx.ma.service;

import cn.binarywang.wx.miniapp.api.WxMaService;
import cn.binarywang.wx.miniapp.bean.WxMaJscode2SessionResult;
import cn.binarywang.wx.miniapp.bean.WxMaPhoneNumberInfo;
import cn.binarywang.wx.miniapp.bean.WxMaUserInfo;

import com.prilalix.frame.auth.dao.UserRepository;
import com.prilalix.frame.auth.entity.User;
import com.prilalix.frame.auth.enums.Sex;
import com.prilalix.frame.core.exception.BizException;
import com.prilalix.frame.core.exception.FrameException;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.core.utils.Retry;
import com.prilalix.frame.core.utils.StringUtils;
import com.prilalix.frame.jpa.utils.IEnumUtils;
import com.prilalix.frame.redis.service.RedisSdk;
import com.prilalix.frame.wx.WechatUserSdk;

import java.time.Duration;
import java.util.function.Function;

import javax.validation.constraints.NotNull;

import me.chanjar.weixin.common.error.WxErrorException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MaUserSdk {
    private static final Logger log = LoggerFactory.getLogger(MaUserSdk.class);

    private static final String AD_QR_CODE_PREFIX = "parentId:";

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private WxMaService wxMaService;

    @Autowired
    private RedisSdk redisSdk;
    @Autowired
    private WechatUserSdk wechatUserSdk;

    /**
     * 用code换取sessionKey，并将openId对应的sessionKey更新到redis
     */
    @Transactional
    public WxMaJscode2SessionResult codeToSessionKey(String code) {
        try {
            WxMaJscode2SessionResult result = wxMaService.getUserService().getSessionInfo(code);
            updateSessionKey(result.getOpenid(), result.getSessionKey());
            return result;
        } catch (WxErrorException e) {
            // WeChat error 40163 becomes the business message key "sys.wechat.auth.codeInvalid";
            // any other WeChat error is wrapped in a FrameException that keeps the original as its
            // cause.
            if (e.getError().getErrorCode() == 40163) {
                Bizs.throwMsg("sys.wechat.auth.codeInvalid");
            }
            throw FrameException.of("code换取sessionKey失败：" + e.getMessage(), e);
        }
    }


    /**
     * 根据unionId和openId查询或创建用户
     */
    @NotNull
    @Transactional
    public User login(WxMaUserInfo userInfo, Long parentId) {
        // A blank avatar or nickname from WeChat keeps the value already on the user, but the sex
        // is overwritten on every call.
        User user = wechatUserSdk.initUser(parentId, userInfo.getUnionId(), null, userInfo.getOpenId(), null);
        user.setWechatImg(StringUtils.blankAs(userInfo.getAvatarUrl(), user.getWechatImg()));
        user.setNickname(StringUtils.blankAs(userInfo.getNickName(), user.getNickname()));
        user.setSex(sexOf(userInfo.getGender()));
        return user;
    }

    // 旧的sessionKey 的TTL时间，5分钟
    private static final String SESSION_KEY_OLD_NAME                 = "WechatMaUserServer:oldSessionKey";
    /**
     * Both names must stay equal to "WechatMaUserServer:" plus "oldSessionKey" or "newSessionKey",
     * because useSessionKey rebuilds them by concatenation.
     */
    private static final String SESSION_KEY_NEW_NAME                 = "WechatMaUserServer:newSessionKey";
    private static final long   OLD_SESSION_KEY_PRE_SAVE_MINUTES     = 5;
    /**
     * Used as a number of days by Duration.ofDays, not as minutes.
     */
    private static final long   NEW_SESSION_KEY_PRE_SAVE_MINUTES_DAY = 30;

    /**
     * 更新openId对应的sessionKey到redis
     * 1、sessionKey为空时，删除新旧sessionKey
     * <p>
     * 2、否则若缓存中的newSessionKey与当前不同，则将其保存为oldSessionKey（5分钟）
     * <p>
     * 3、当前sessionKey保存为newSessionKey（30天）
     */
    public void updateSessionKey(String openId, @Nullable String sessionKey) {
        if (StringUtils.isBlank(sessionKey)) {
            redisSdk.delete(SESSION_KEY_OLD_NAME, openId);
            redisSdk.delete(SESSION_KEY_NEW_NAME, openId);
        } else {
            // Example: the stored new key is "A" and "B" arrives, so A is kept as the old key for
            // 5 minutes and B becomes the new key; if "A" arrives again, only its 30-day TTL is
            // refreshed and any old key is left as it is.
            String tempSessionKey = redisSdk.get(SESSION_KEY_NEW_NAME, openId);
            if (!sessionKey.equals(tempSessionKey) && StringUtils.isNotBlank(tempSessionKey)) {
                redisSdk.set(SESSION_KEY_OLD_NAME, openId, tempSessionKey, Duration.ofMinutes(OLD_SESSION_KEY_PRE_SAVE_MINUTES));
            }
            redisSdk.set(SESSION_KEY_NEW_NAME, openId, sessionKey, Duration.ofDays(NEW_SESSION_KEY_PRE_SAVE_MINUTES_DAY));
        }
    }

    /**
     * 使用sessionKey 执行方法，如果失败了，就用旧的 sessionKey
     */
    public <T> T useSessionKey(String openId, Function<String, T> action) {
        Function<String, T> function = it -> {
            // A missing entry, including an expired old key, fails with message "401" before the
            // action runs.
            String sessionKey = redisSdk.get("WechatMaUserServer:" + it, openId);
            Bizs.assertNotBlank(sessionKey, "401");
            return action.apply(sessionKey);
        };

        // Tries the new key first, then the old one if one is cached, so without an old key the
        // new key's error stands; business errors propagate unchanged, any other failure is
        // logged and reported as "401".
        return new Retry<T>()
                .then(() -> function.apply("newSessionKey"))
                .then(redisSdk.get(SESSION_KEY_OLD_NAME, openId) == null ? 0 : 1, () -> function.apply("oldSessionKey"))
                .error(BizException.class, it -> {
                    throw it;
                }).error(Exception.class, it -> {
                    log.error("使用sessionKey失败:" + it.getMessage());
                    throw Bizs.getMsgException("401");
                }).run();
    }

    @Nullable
    public Sex sexOf(Object wxSex) {
        // A missing gender maps to UNKNOWN; any other value is matched by its string form, so a
        // numeric 1 is looked up as "1", and the annotation allows null when nothing matches.
        if (wxSex == null) {
            return Sex.UNKNOWN;
        }
        return IEnumUtils.getIEnumByValue(Sex.class, wxSex.toString());
    }

    /**
     * 更新微信手机号码
     */
    @NotNull
    @Transactional
    public void updateTel(User user, WxMaPhoneNumberInfo info) {
        String tel = info.getPurePhoneNumber();
        if (StringUtils.isBlank(tel)) {
            return;
        }

        // The number becomes the login phone only when no user in the repository already holds it;
        // the mini-program phone field is set either way.
        User realUser = userRepository.getByTel(tel);
        if (realUser == null) {
            user.setTel(tel);
        }
        user.setMaTel(tel);
    }
}
