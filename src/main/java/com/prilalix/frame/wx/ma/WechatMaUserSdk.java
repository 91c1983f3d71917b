/*
 * Handles mini program login and profile updates for User entities. login exchanges a js code for
 * the openid, unionid and session key, caches the key in Redis, then finds or creates the user
 * through WechatUserSdk. Each openid keeps a newest session key for 30 days and the one it
 * replaced for 5 minutes. useSessionKey tries the two in that order, so an action that fails with
 * the newest key gets a second try with the previous one. updateUserInfo and updateTel only set
 * fields on the given User and save nothing themselves.
 */
package com.prilalix.frame.wx.ma;

import cn.binarywang.wx.miniapp.api.WxMaService;
import cn.binarywang.wx.miniapp.bean.WxMaJscode2SessionResult;
import cn.binarywang.wx.miniapp.bean.WxMaPhoneNumberInfo;
import cn.binarywang.wx.miniapp.bean.WxMaUserInfo;

import com.prilalix.frame.core.BizException;
import com.prilalix.frame.core.FrameException;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.core.utils.StringUtils;
import com.prilalix.frame.jpa.CrudService;
import com.prilalix.frame.jpa.utils.IEnumUtils;
import com.prilalix.frame.redis.RedisSdk;
import com.prilalix.frame.shiro.dao.UserRepository;
import com.prilalix.frame.shiro.entity.Sex;
import com.prilalix.frame.shiro.entity.User;
import com.prilalix.frame.shiro.service.UserSdk;
import com.prilalix.frame.wx.WechatUserSdk;

import java.util.concurrent.TimeUnit;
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
public class WechatMaUserSdk extends CrudService<User, Long> {
    private static final Logger log = LoggerFactory.getLogger(WechatMaUserSdk.class);
    /**
     * 渠道推广码前缀
     */
    private static final String AD_QR_CODE_PREFIX = "parentId:";
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private WxMaService wxMaService;
    @Autowired
    private UserSdk userSdk;
    @Autowired
    private RedisSdk redisSdk;

    @Autowired
    private WechatUserSdk wechatUserSdk;
    @Transactional
    public User login(String code, @Nullable Long parentId){
        try {
            WxMaJscode2SessionResult sessionInfo = wxMaService.getUserService().getSessionInfo(code);
            // 缓存新的sessionKey，之前的sessionKey再保留5分钟
            updateSessionKey(sessionInfo.getOpenid(), sessionInfo.getSessionKey());
            // The session key is written to Redis before the user is resolved, and Redis is not
            // part of the database transaction, so the key stays cached even if creating the user
            // fails.
            return initWechatUser(sessionInfo.getOpenid(), sessionInfo.getUnionid(), parentId);
        } catch (WxErrorException e) {
            // Error 40163 is reported through the codeInvalid message key; any other WeChat error
            // is wrapped in the FrameException below with the original message.
            if(e.getError().getErrorCode() == 40163) {
                Bizs.throwMsg("sys.wechat.auth.codeInvalid");
            }
            throw FrameException.of("微信登录失败："+e.getMessage(), e);
        }
    }


    public void updateSessionKey(String openId, @Nullable String sessionKey){
        // A blank or null key clears both slots; useSessionKey relies on this to force a fresh
        // login.
        if(StringUtils.isBlank(sessionKey)){
            redisSdk.delete("WechatMaUserServer:"+"oldSessionKey", openId);
            redisSdk.delete("WechatMaUserServer:"+"newSessionKey", openId);
        }else{
            String tempSessionKey = (String)this.redisSdk.get("WechatMaUserServer:newSessionKey", openId);
            // The current key moves to the old slot only when it is non-blank and differs.
            // Example: new=A, then login returns B, giving old=A for 5 minutes and new=B. Logging
            // in again with B leaves old=A and only renews new=B for 30 days.
            if(!sessionKey.equals(tempSessionKey) && StringUtils.isNotBlank(tempSessionKey)){
                this.redisSdk.set("WechatMaUserServer:oldSessionKey", openId, tempSessionKey, 5L, TimeUnit.MINUTES);
            }
            this.redisSdk.set("WechatMaUserServer:newSessionKey", openId, sessionKey, 30L, TimeUnit.DAYS);
        }
    }

    /**
     * Runs the action with the newest session key and, if it fails for any reason, retries with
     * the previous one. If both fail, the error of the last key tried decides (the newest one's
     * when no previous key is cached): business errors propagate and keep the keys, others delete
     * both keys, forcing a new login, and become a 401 error.
     */
    public <T> T useSessionKey(String openId, Function<String, T> action) {
        // Reads the key from the named slot and fails with "401" when it is blank, so an empty
        // slot counts as a failure just like a failing action.
        Function<String,T> function =  it -> {
            String sessionKey = (String)this.redisSdk.get("WechatMaUserServer:" + it, openId);
            Bizs.assertNotBlank(sessionKey, "401");
            return action.apply(sessionKey);
        };
        try{
            return function.apply("newSessionKey");
        }catch (Exception e1){
            try{
                return function.apply("oldSessionKey");
            }catch (Exception e2){
                Exception e = this.redisSdk.get("WechatMaUserServer:oldSessionKey", openId) == null ? e1 : e2;
                if(e instanceof BizException){
                    throw (BizException)e;
                }else{
                    this.updateSessionKey(openId, null);
                    log.error("使用sessionKey失败:"+e.getMessage());
                    throw Bizs.getMsgException("401");
                }
            }
        }
    }


    @Nullable
    public Sex sexOf(Object wxSex){
        // A null gender maps to UNKNOWN. Otherwise its string form, for example 1 becoming "1", is
        // looked up among the Sex values.
        if(wxSex == null){
            return Sex.UNKNOWN;
        }
        return IEnumUtils.getIEnumByValue(Sex.class, wxSex.toString());
    }

    @NotNull
    @Transactional
    public User initWechatUser(String maOpenId, @Nullable String unionId, @Nullable Long parentId){
        // Only the mini program openid and the unionid are supplied; the other two identifier
        // arguments are null.
        return wechatUserSdk.initUser(parentId,unionId,null,maOpenId,null);
    }

    @NotNull
    @Transactional
    public void updateUserInfo(User user, WxMaUserInfo info){
        wechatUserSdk.updateUser(user,info.getUnionId(),null,info.getOpenId(),null);
        // blankAs keeps the current avatar and nickname when WeChat sends blank ones, but sex is
        // always overwritten and becomes UNKNOWN when gender is null.
        user.setWechatImg(StringUtils.blankAs(info.getAvatarUrl(), user.getWechatImg()));
        user.setNickname(StringUtils.blankAs(info.getNickName(), user.getNickname()));
        user.setSex(this.sexOf(info.getGender()));
    }

    @NotNull
    @Transactional
    public void updateTel(User user, WxMaPhoneNumberInfo info){
        String tel = info.getPurePhoneNumber();
        if(StringUtils.isBlank(tel)){
            return;
        }
        // tel is assigned only when no user already holds that number, so this path never gives
        // two users the same tel. maTel always records the mini program number.
        if(userRepository.getByTel(tel) == null){
            user.setTel(tel);
        }
        user.setMaTel(tel);
    }
}
