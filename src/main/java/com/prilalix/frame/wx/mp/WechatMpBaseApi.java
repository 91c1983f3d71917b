/*
 * Serves the public official-account endpoints. These return the configured appId, build the OAuth
 * authorize URL, log in with an OAuth code, return the current user's promotion QR code, and
 * create JS-API signatures. Login sends the code and parentId to WechatMpUserSdk, and ShiroSdk
 * turns the resulting User into a cookie session. When login fails with WeChat error code 40163,
 * an existing Shiro session is returned instead of the error.
 */
package com.prilalix.frame.wx.mp;

import com.prilalix.frame.core.FrameException;
import com.prilalix.frame.core.Ret;
import com.prilalix.frame.core.utils.OkHttpUtils;
import com.prilalix.frame.shiro.dto.ShiroUser;
import com.prilalix.frame.shiro.entity.User;
import com.prilalix.frame.shiro.service.ShiroSdk;
import com.prilalix.frame.wx.mp.service.WechatMpUserSdk;
import com.prilalix.frame.wx.mp.vo.LoginDto;
import com.prilalix.frame.wx.mp.vo.WechatCodeUrlDto;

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
@RequestMapping("/base/wechat")
public class WechatMpBaseApi {
	
	@Autowired
	private ShiroSdk shiroSdk;
	@Autowired
	private WxMpService wxMpService;
	@Autowired
	private WechatMpUserSdk wechatMpUserSdk;
	
	@GetMapping("appId")
	@ApiOperation(value = "获得appId", notes = "获得系统当前公众号appId，用于获取授权code等场景。")
	public Ret<String> getAppId() {
		return Ret.ok(wxMpService.getWxMpConfigStorage().getAppId());
	}
	
	@GetMapping("wechatCodeUrl")
	@ApiOperation(value = "微信授权链接", 
		notes = "获得微信授权链接，用于得到微信授权的code。")
	public Ret<String> getWechatCodeUrl(@Valid WechatCodeUrlDto dto) {
		// LinkedHashMap keeps insertion order, so the query string lists appid, redirect_uri,
		// response_type, scope and state in that order.
		Map<String,String> params = new LinkedHashMap<>();
		params.put("appid", wxMpService.getWxMpConfigStorage().getAppId());
		params.put("redirect_uri", dto.getRedirectUri());
		params.put("response_type", "code");
		// needUserInfo true asks for the snsapi_userinfo scope; false asks only for snsapi_base.
		params.put("scope", dto.getNeedUserInfo() ? "snsapi_userinfo" : "snsapi_base");
		// The #wechat_redirect marker is appended after the encoded parameters as a fragment.
		params.put("state", "STATE");
		String url = "https://open.weixin.qq.com/connect/oauth2/authorize?" 
				+ OkHttpUtils.encodeParams(params) + "#wechat_redirect";
		return Ret.ok(url);
	}
	
	@GetMapping("login")
	@ApiOperation(value = "微信授权登录", 
		notes = "得到微信授权code后调用本接口登录系统。")
	public Ret<ShiroUser> login(
			@Valid LoginDto dto, 
			HttpServletResponse response
	) {
		try {
			User wechatUser = wechatMpUserSdk.login(dto.getCode(), dto.getParentId());
			ShiroUser shiroUser = shiroSdk.loginToCookie(response, wechatUser, false);
			return Ret.ok(shiroUser);
		} catch (FrameException e) {
			// The WeChat error arrives wrapped as the cause of a FrameException, so the code is
			// read from the cause.
			Throwable cause = e.getCause();
			if (cause instanceof WxErrorException 
				&& ((WxErrorException) cause).getError().getErrorCode() == 40163) {
				// 错误码40163时，重用已经登录的信息
				ShiroUser shiroUser = shiroSdk.getCurrentShiroUser();
			 	// A null means there is no current session to reuse, so control falls through and
			 	// the original exception is rethrown.
			 	if(shiroUser != null) {
			 		return Ret.ok(shiroUser);
			 	}
			}
			// Any other failure, or code 40163 with no session, is rethrown as the same
			// FrameException.
			throw e;
		}
	}
	
	@RequiresUser
	@GetMapping("myQrCode")
	@ApiOperation(value = "获得我的推广二维码", 
		notes = "得到当前用户用于推广的二维码链接。")
	public Ret<String> myQrCode() {
		// Needs a logged-in user; the promotion ticket is built for getMe() and only its URL is
		// returned.
		WxMpQrCodeTicket adQrCode = wechatMpUserSdk.getAdQrCode(shiroSdk.getMe());
		return Ret.ok(adQrCode.getUrl());
	}
	
	@GetMapping("jsapiSignature")
	@ApiOperation(value = "获取jsapi签名", 
		notes = "获取调用jsapi时所需要的签名."
				+ "文档:http://mp.weixin.qq.com/wiki?t=resource/res_main&id=mp1421141115&token=&lang=zh_CN")
	@ApiImplicitParam(value = "使用jsapi的url", name="url", required = true)
	public Ret<WxJsapiSignature> findCreate(@RequestParam String url) throws WxErrorException {
		// Signs the page URL exactly as the client sends it.
		return Ret.ok(wxMpService.createJsapiSignature(url));
	}
}
