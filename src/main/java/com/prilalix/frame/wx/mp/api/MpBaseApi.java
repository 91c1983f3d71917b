/*
 * Serves the public side of official-account web login under /base/wechat/mp. A client fetches the
 * authorization URL from codeUrl and sends the code WeChat returns to login, where MpUserSdk turns
 * it into a User and AuthSdk signs that user in. An invalid code falls back to a user who is
 * already signed in. The other endpoints hand out the app id, the current user's promotion QR URL
 * and a JS-API signature.
 */
package com.prilalix.frame.wx.mp.api;

import com.prilalix.frame.auth.dto.AuthUser;
import com.prilalix.frame.auth.entity.User;
import com.prilalix.frame.auth.service.AuthSdk;
import com.prilalix.frame.core.dto.Ret;
import com.prilalix.frame.core.exception.FrameException;
import com.prilalix.frame.core.utils.OkHttpUtils;
import com.prilalix.frame.wx.mp.service.MpUserSdk;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiOperation;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import me.chanjar.weixin.common.bean.WxJsapiSignature;
import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.bean.result.WxMpQrCodeTicket;

import org.apache.shiro.authz.annotation.RequiresUser;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "微信公众号")
@RequestMapping("/base/wechat/mp")
public class MpBaseApi {

    @Autowired
    private AuthSdk authSdk;

    @Autowired
    private WxMpService wxMpService;

    @Autowired
    private MpUserSdk wechatMpUserSdk;

    @GetMapping("appId")
    @ApiOperation(value = "获得appId", notes = "获得系统当前公众号appId，用于获取授权code等场景。")
    public Ret<String> getAppId() {
        return Ret.ok(wxMpService.getWxMpConfigStorage().getAppId());
    }

    @GetMapping("codeUrl")
    @ApiOperation(value = "微信授权链接", notes = "获得微信授权链接，用于得到微信授权的code。")
    public Ret<String> getWechatCodeUrl(@Valid MpBaseDto.CodeUrlDto dto) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("appid", wxMpService.getWxMpConfigStorage().getAppId());
        params.put("redirect_uri", dto.getRedirectUri());
        params.put("response_type", "code");
        // needUserInfo is a Boolean unboxed here, and its @NotNull under @Valid keeps a missing
        // value from reaching this line; snsapi_userinfo asks the user to consent to sharing the
        // profile, while snsapi_base only identifies the user.
        params.put("scope", dto.getNeedUserInfo() ? "snsapi_userinfo" : "snsapi_base");
        // The "#wechat_redirect" marker follows the encoded parameters as a fragment;
        // LinkedHashMap keeps the parameter order.
        params.put("state", "STATE");
        String url = "https://open.weixin.qq.com/connect/oauth2/authorize?" + OkHttpUtils.encodeParams(params) + "#wechat_redirect";
        return Ret.ok(url);
    }

    @GetMapping("login")
    @ApiOperation(value = "微信授权登录", notes = "得到微信授权code后调用本接口登录系统。")
    public Ret<AuthUser> login(@Valid MpBaseDto.LoginDto dto, HttpServletResponse response) {
        try {
            // Exchanging the code and signing in share one try, so a FrameException from either
            // step reaches the catch below.
            User wechatUser = wechatMpUserSdk.login(dto.getCode(), dto.getParentId());
            AuthUser authUser = authSdk.login(wechatUser);
            return Ret.ok(authUser);
        } catch (FrameException e) {
            // The fallback applies only to a FrameException whose direct cause is a
            // WxErrorException with code 40163; any other FrameException is rethrown unchanged,
            // and other exception types are not caught.
            Throwable cause = e.getCause();
            if (cause instanceof WxErrorException) {
                if (((WxErrorException) cause).getError().getErrorCode() == 40163) {
                    // 如果code无效，但是shiro中存在用户，直接返回
                    AuthUser authUser = authSdk.getAuthUser();
                    if (authUser != null) {
                        return Ret.ok(authUser);
                    }
                }
            }
            throw e;
        }
    }

    @RequiresUser
    @GetMapping("myQrCode")
    @ApiOperation(value = "获得我的推广二维码", notes = "得到当前用户用于推广的二维码链接。")
    public Ret<String> myQrCode() {
        // @RequiresUser makes sure a user exists before authSdk.current() is read for the QR code.
        WxMpQrCodeTicket adQrCode = wechatMpUserSdk.getAdQrCode(authSdk.current());
        return Ret.ok(adQrCode.getUrl());
    }


    @GetMapping("jsapiSignature")
    @ApiOperation(value = "获取jsapi签名", notes = "获取调用jsapi时所需要的签名.文档:http://mp.weixin.qq.com/wiki?t=resource/res_main&id=mp1421141115&token=&lang=zh_CN")
    @ApiImplicitParam(value = "使用jsapi的url", name = "url", required = true)
    public Ret<WxJsapiSignature> findCreate(@RequestParam String url) throws WxErrorException {
        // The signature is computed for the given url, so it holds only for that page address.
        return Ret.ok(wxMpService.createJsapiSignature(url));
    }

}
