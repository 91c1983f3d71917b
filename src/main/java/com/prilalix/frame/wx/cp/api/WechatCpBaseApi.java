/*
 * Serves the WeChat Work endpoints under /base/wechatCp that a client uses to sign in through
 * OAuth2, backed by the injected WxCpService and two SDK beans. A client reads the agent id, then
 * asks for an authorization URL built around its own redirect URI. After the user consents, the
 * code delivered to that redirect is sent to the login endpoint, which turns it into a system user
 * and returns a logged-in ShiroUser.
 */
package com.prilalix.frame.wx.cp.api;

import com.prilalix.frame.core.Ret;
import com.prilalix.frame.shiro.dto.ShiroUser;
import com.prilalix.frame.shiro.entity.User;
import com.prilalix.frame.shiro.service.ShiroSdk;
import com.prilalix.frame.wx.cp.WechatCpUserSdk;
import com.prilalix.frame.wx.cp.api.dto.WechatCodeUrlDto;
import com.prilalix.frame.wx.mp.vo.LoginDto;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import me.chanjar.weixin.cp.api.WxCpService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 企业微信接口
 */
@RestController
@Api(tags = "企业微信")
@RequestMapping("/base/wechatCp")
public class WechatCpBaseApi {

    @Autowired
    private ShiroSdk shiroSdk;
    @Autowired
    private WxCpService wxCpService;
    @Autowired
    private WechatCpUserSdk wechatCpUserSdk;

    @GetMapping("agentId")
    @ApiOperation(value = "获得agentId", notes = "获得系统当前企业微信agentId，用于获取授权code等场景。")
    public Ret<String> getAppId(){
        // The configured agent id is an object, so if none is set the toString call throws a
        // NullPointerException instead of returning a value.
        return Ret.ok(wxCpService.getWxCpConfigStorage().getAgentId().toString());
    }

    @GetMapping("wechatCodeUrl")
    @ApiOperation(value = "微信授权链接", notes = "获得微信授权链接，用于得到微信授权的code。")
    public Ret<String> getWechatCodeUrl(@Valid WechatCodeUrlDto dto){
        // The redirect URI from the request is embedded as given; the platform later calls it with
        // the code that the login endpoint expects.
        String url = wxCpService.getOauth2Service().buildAuthorizationUrl(dto.getRedirectUri());
        return Ret.ok(url);
    }

    @GetMapping("login")
    @ApiOperation(value = "微信授权登录", notes = "得到微信授权code后调用本接口登录系统。")
    public Ret<ShiroUser> login(@Valid LoginDto dto, HttpServletResponse response) {
        // Code and parentId go to the user SDK unchanged; its User result is then passed with the
        // response to loginToCookie.
        User wechatUser = wechatCpUserSdk.login(dto.getCode(), dto.getParentId());
        ShiroUser shiroUser = shiroSdk.loginToCookie(response, wechatUser, false);
        return Ret.ok(shiroUser);
    }
}
