/*
 * Exposes the mini-program sign-in flow over HTTP. A pre-login step exchanges the wx.login code
 * through MaUserSdk and stores the resulting openid in a per-session bean. Login then uses that
 * openid to reach the session key, verifies and decrypts the user profile, turns it into a User,
 * and signs that user in through AuthSdk. The tel endpoint decrypts a phone number for a user who
 * is already signed in. Login must follow codeToSession in the same HTTP session, because it reads
 * the openid that codeToSession wrote.
 */
package com.prilalix.frame.wx.ma.api;

import cn.binarywang.wx.miniapp.api.WxMaService;
import cn.binarywang.wx.miniapp.bean.WxMaJscode2SessionResult;
import cn.binarywang.wx.miniapp.bean.WxMaPhoneNumberInfo;
import cn.binarywang.wx.miniapp.bean.WxMaUserInfo;

import com.prilalix.frame.auth.dto.AuthUser;
import com.prilalix.frame.auth.entity.User;
import com.prilalix.frame.auth.service.AuthSdk;
import com.prilalix.frame.core.dto.Ret;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.doc.annotation.ApiRet;
import com.prilalix.frame.wx.ma.service.MaUserSdk;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.Serializable;

import javax.validation.Valid;

import lombok.Data;

import org.apache.shiro.authz.annotation.RequiresUser;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.annotation.SessionScope;

@Api(tags = "微信小程序")
@RestController
@RequestMapping(path = "/base/wx/ma")
public class MaUserBaseApi {
    @Autowired
    private WxMaService wxMaService;
    @Autowired
    private MaUserSdk wechatMaUserSdk;
    @Autowired
    private AuthSdk authSdk;
    /**
     * Injected as a session-scoped proxy, so each request to this singleton controller reads and
     * writes the data of its own HTTP session.
     */
    @Autowired
    private MaPreData maPreData;

    @GetMapping(value = "/codeToSessionKey")
    @ApiOperation(value = "预登录", notes = "wx.login():得到微信授权code后调用本接口,服务端将向微信申请sessionKey，使得服务端拥有解密微信消息的能力。文档:https://developers.weixin.qq.com/miniprogram/dev/api/open-api/login/wx.login.html")
    public Ret<?> codeToSession(@Valid MaUserBaseDto.CodeToSession dto) {
        WxMaJscode2SessionResult result = wechatMaUserSdk.codeToSessionKey(dto.getCode());

        // Only the openid is kept here, and login passes it back to useSessionKey. It stays null
        // if this endpoint was not called in the current session.
        maPreData.setMaOpenId(result.getOpenid());
        return Ret.ok();
    }

    @PostMapping(value = "/login")
    @ApiOperation(value = "登录", notes = "wx.getUserInfo():得到当前用户信息后调用本接口登录，注意:有时服务端会丢失用户在微信的登录状态(sessionKey),此时服务端会返回401错误码,前端接收此错误码应该重新执行预登录流程,文档:https://developers.weixin.qq.com/miniprogram/dev/api/open-api/user-info/wx.getUserInfo.html")
    public Ret<AuthUser> login(@Valid MaUserBaseDto.LoginDto dto) {
        WxMaUserInfo userInfo = wechatMaUserSdk.useSessionKey(maPreData.getMaOpenId(), it -> {
            // The signature over rawData is checked with the session key before the encrypted
            // profile is decrypted. A false result goes to Bizs.assertTrue with the
            // signatureInvalid message key.
            Bizs.assertTrue(wxMaService.getUserService().checkUserInfo(it, dto.getRawData(), dto.getSignature()), "sys.wechat.signatureInvalid");
            return wxMaService.getUserService().getUserInfo(it, dto.getEncryptedData(), dto.getIv());
        });
        User user = wechatMaUserSdk.login(userInfo, dto.getParentId());
        AuthUser authUser = authSdk.login(user);
        return Ret.ok(authUser);
    }

    @RequiresUser
    @PostMapping(value = "/tel")
    @ApiRet(value = "id,tel,maTel")
    @ApiOperation(value = "提交手机号码", notes = "有时需要用户的详细信息，前端执行 getPhoneNumber 按钮后 调用本接口上报当前用户手机，注意:有时服务端会丢失用户在微信的登录状态(sessionKey),此时服务端会返回401错误码,前端接收此错误码应该重新执行登录流程,文档:https://developers.weixin.qq.com/miniprogram/dev/framework/open-ability/getPhoneNumber.html")
    public Ret<User> tel(@RequestParam String encryptedData, @RequestParam String iv) {
        // Takes the openid stored on the signed-in user rather than the session's MaPreData, so
        // this endpoint does not depend on codeToSession having run in this HTTP session.
        User me = authSdk.current();
        WxMaPhoneNumberInfo phoneNoInfo = wechatMaUserSdk.useSessionKey(me.getMaOpenId(), it ->
                wxMaService.getUserService().getPhoneNoInfo(it, encryptedData, iv));
        wechatMaUserSdk.updateTel(me, phoneNoInfo);
        // The selected fields match those declared in @ApiRet.
        return Ret.ok(me.select("id,tel,maTel"));
    }


    @Component
    @SessionScope
    @Data
    public static class MaPreData implements Serializable {
        private static final long serialVersionUID = -1060216618475607933L;
        private String maOpenId;
    }
}
