/*
 * Exposes the public endpoints of a WeCom login flow. A client reads the agent id, then asks for
 * an OAuth authorization URL built from its redirect URI. After following that URL it passes the
 * returned code to login. Login first resolves a User through CpUserSdk and only then hands it to
 * AuthSdk, which produces the AuthUser returned to the client.
 */
package com.prilalix.frame.wx.cp.api;

import com.prilalix.frame.auth.dto.AuthUser;
import com.prilalix.frame.auth.entity.User;
import com.prilalix.frame.auth.service.AuthSdk;
import com.prilalix.frame.core.dto.Ret;
import com.prilalix.frame.wx.cp.service.CpUserSdk;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import me.chanjar.weixin.cp.api.WxCpService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "企业微信")
@RequestMapping("/base/wechat/cp")
public class CpBaseApi {
    @Autowired
    private AuthSdk authSdk;
    @Autowired
    private WxCpService wxCpService;
    @Autowired
    private CpUserSdk wechatCpUserSdk;


    @GetMapping("agentId")
    @ApiOperation(value = "获得agentId", notes = "获得系统当前企业微信agentId，用于获取授权code等场景。")
    public Ret<String> getAppId() {
        // Read from the WxCpService config storage on each call and returned as text.
        return Ret.ok(wxCpService.getWxCpConfigStorage().getAgentId().toString());
    }

    @GetMapping("codeUrl")
    @ApiOperation(value = "微信授权链接", notes = "获得微信授权链接，用于得到微信授权的code。")
    public Ret<String> getWechatCodeUrl(@Valid CpBaseDto.CodeUrlDto dto) {
        // The second argument is the OAuth state, and passing null sends none.
        String url = wxCpService.getOauth2Service().buildAuthorizationUrl(dto.getRedirectUri(), null);
        return Ret.ok(url);
    }


    @GetMapping("login")
    @ApiOperation(value = "微信授权登录", notes = "得到微信授权code后调用本接口登录系统。")
    public Ret<AuthUser> login(@Valid CpBaseDto.LoginDto dto, HttpServletResponse response) {
        // The user must be resolved from the code, and the optional parentId, before authSdk.login
        // can create the authenticated AuthUser.
        User user = wechatCpUserSdk.login(dto.getCode(), dto.getParentId());
        AuthUser authUser = authSdk.login(user);
        return Ret.ok(authUser);
    }
}
