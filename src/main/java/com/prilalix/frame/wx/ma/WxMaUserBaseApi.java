/*
 * Serves the mini-program login and profile endpoints. Login turns the code and parentId into a
 * User through WechatMaUserSdk, then ShiroSdk writes the session cookie and returns the ShiroUser.
 * The info and tel endpoints need a logged-in user. They read that user's mini-program openid and
 * pass a callback to useSessionKey, which runs it with the session key for that openid. Each
 * endpoint then stores what the callback decrypted.
 */
package com.prilalix.frame.wx.ma;

import cn.binarywang.wx.miniapp.api.WxMaService;
import cn.binarywang.wx.miniapp.bean.WxMaPhoneNumberInfo;
import cn.binarywang.wx.miniapp.bean.WxMaUserInfo;

import com.prilalix.frame.core.Ret;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.shiro.dto.ShiroUser;
import com.prilalix.frame.shiro.entity.User;
import com.prilalix.frame.shiro.service.ShiroSdk;
import com.prilalix.frame.swagger.ApiRet;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.shiro.authz.annotation.RequiresUser;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "微信小程序")
@RestController
@RequestMapping("/base/wx/ma")
public class WxMaUserBaseApi {
	
	@Autowired
	private WxMaService wxMaService;
	@Autowired
	private WechatMaUserSdk wechatMaUserSdk;
	@Autowired
	private ShiroSdk shiroSdk;

	@GetMapping("/login")
	@ApiOperation(value = "微信授权登录", 
		notes = "得到微信授权code后调用本接口登录系统，服务器将从cookie和body返回token,"
				+ "在此后的接口调用中需要小程序前端模拟cookie。")
	public Ret<ShiroUser> login(
			@Valid LoginDto dto, 
			HttpServletResponse response
	) {
		User user = wechatMaUserSdk.login(dto.getCode(), dto.getParentId());
		// Passes true, while the official-account login in WechatMpBaseApi passes false for the
		// same argument.
		ShiroUser shiroUser = shiroSdk.loginToCookie(response, user, true);
		return Ret.ok(shiroUser);
	}
	
	@RequiresUser
	@PostMapping("/info")
	@ApiOperation(value = "提交用户信息", 
		notes = "有时需要用户的详细信息，前端执行 wx.getUserInfo() 调用本接口上报当前用户信息，"
				+ "注意:有时服务端会丢失用户在微信的登录状态(sessionKey),此时服务端会返回"
				+ "401错误码,前端接收此错误码应该重新执行登录流程,"
				+ "文档:https://developers.weixin.qq.com/miniprogram/dev/api/open-api/user-info/wx.getUserInfo.html")
	public Ret<?> info(
			@RequestParam String signature, 
			@RequestParam String rawData, 
			@RequestParam String encryptedData, 
			@RequestParam String iv
	) {
		User me = shiroSdk.getMe();
		// The signature check comes first inside the callback, so getUserInfo only decrypts once
		// rawData and signature have matched under the same session key.
		WxMaUserInfo userInfo = wechatMaUserSdk.useSessionKey(me.getMaOpenId(), it -> {
	        Bizs.assertTrue(
	        		wxMaService.getUserService().checkUserInfo(it, rawData, signature), 
	        		"sys.wechat.signatureInvalid");
	        return wxMaService.getUserService().getUserInfo(it, encryptedData, iv);
	    });
		// Runs after useSessionKey returns, so the user record is updated only when the check and
		// the decryption both succeeded.
		wechatMaUserSdk.updateUserInfo(me, userInfo);
	    return Ret.ok();
	}
	
	@RequiresUser
	@PostMapping("/tel")
	@ApiRet("id,tel,maTel")
	@ApiOperation(value = "提交手机号码", 
		notes = "有时需要用户的详细信息，前端执行 getPhoneNumber 按钮后 调用本接口上报当前用户手机，"
				+ "注意:有时服务端会丢失用户在微信的登录状态(sessionKey),此时服务端会返回"
				+ "401错误码,前端接收此错误码应该重新执行登录流程,"
				+ "文档:https://developers.weixin.qq.com/miniprogram/dev/framework/open-ability/getPhoneNumber.html")
	public Ret<User> tel(
			@RequestParam String encryptedData, 
			@RequestParam String iv
	) {
		User me = shiroSdk.getMe();
		// Unlike info, there is no signature step here; the callback only decrypts encryptedData
		// with iv and the session key.
		WxMaPhoneNumberInfo phoneNoInfo = wechatMaUserSdk.useSessionKey(me.getMaOpenId(), it -> {
	        return wxMaService.getUserService().getPhoneNoInfo(it, encryptedData, iv);
	    });
		wechatMaUserSdk.updateTel(me, phoneNoInfo);
	    // Returns just the id, tel and maTel fields of the updated user, the same set that @ApiRet
	    // declares.
	    return Ret.ok(me.select("id,tel,maTel"));
	}
}
