/*
 * Provides admin endpoints that forward to WxMpService sub-services: QR code tickets, menu
 * creation and lookup, and sending template messages. It also fills in stored WechatTemplate
 * records through WechatTemplateSdk. Each method makes one service call and wraps the result in
 * Ret.ok. A WxErrorException from the WeChat API is not caught here and propagates to the caller.
 */
package com.prilalix.frame.wx.mp;

import com.prilalix.frame.core.Ret;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.wx.mp.entity.WechatTemplate;
import com.prilalix.frame.wx.mp.service.WechatTemplateSdk;
import com.prilalix.frame.wx.mp.vo.CreateMenuDto;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.validation.Valid;

import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.bean.menu.WxMpMenu;
import me.chanjar.weixin.mp.bean.result.WxMpQrCodeTicket;
import me.chanjar.weixin.mp.bean.template.WxMpTemplateMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "微信公众号")
@RequestMapping("/admin/wechat/ma")
public class WechatMpAdminApi {

	@Autowired
	private WxMpService wxMpService;
	@Autowired
	private WechatTemplateSdk wechatTemplateSdk;

	@PostMapping("qr/{sceneStr}")
	@ApiOperation(value = "生成永久二维码", 
		notes = "传入场景文本，成功返回二维码url,二维码永久有效，"
				+ "文档：https://mp.weixin.qq.com/wiki?action=doc&id=mp1443433542&t=0.9274944716856435。")
	public Ret<String> qr(@PathVariable String sceneStr) throws WxErrorException{
		// Creates a ticket for a permanent QR code tied to sceneStr; only the ticket's URL goes
		// back to the client.
		WxMpQrCodeTicket wxMpQrCodeTicket = wxMpService.getQrcodeService().qrCodeCreateLastTicket(sceneStr);
		return Ret.ok(wxMpQrCodeTicket.getUrl());
	}
	
	@PostMapping("tempQr/{sceneStr}")
	@ApiOperation(value = "生成临时二维码", 
		notes = "传入场景文本和有效期，成功返回二维码url，"
				+ "文档：https://mp.weixin.qq.com/wiki?action=doc&id=mp1443433542&t=0.9274944716856435。")
	public Ret<String> tempQr(
			@PathVariable String sceneStr,
			int expireSeconds
	) throws WxErrorException{
		// expireSeconds has no annotation, so Spring binds it from the request parameter of the
		// same name. It is passed unchanged as the temporary ticket's lifetime.
		WxMpQrCodeTicket wxMpQrCodeTicket 
			= wxMpService.getQrcodeService().qrCodeCreateTmpTicket(sceneStr, expireSeconds);
		return Ret.ok(wxMpQrCodeTicket.getUrl());
	}
	
	@ApiOperation(value = "创建菜单", 
		notes = "传入菜单json，返回菜单id，"
				+ "文档:https://mp.weixin.qq.com/wiki?t=resource/res_main&id=mp1421141013。")
	@PostMapping("/menu")
	public Ret<String> createMenu(@Valid CreateMenuDto dto) throws WxErrorException {
		// The menu JSON from the DTO goes to WeChat as is; the String that menuCreate returns is
		// the response body.
		return Ret.ok(wxMpService.getMenuService().menuCreate(dto.getJson()));
	}
	
	@ApiOperation(value = "获取菜单", 
		notes = "获取现有菜单,返回菜单结构,"
				+ "文档:https://mp.weixin.qq.com/wiki?t=resource/res_main&id=mp1421141014。")
	@GetMapping("/menu")
	public Ret<String> getMenu() throws WxErrorException {
		WxMpMenu wxMpMenu = wxMpService.getMenuService().menuGet();
		// A null menu yields Ret.ok(null) instead of a NullPointerException from toJson.
		return Ret.ok(wxMpMenu == null ? null : wxMpMenu.toJson());
	}
	
	@ApiOperation(value = "发送模板消息", 
			notes = "发送模板消息,"
					+ "文档:http://mp.weixin.qq.com/wiki?t=resource/res_main&id=mp1433751277&token=&lang=zh_CN")
	@PostMapping("/sendTemplateMsg")
	public Ret<String> sendTemplateMsg(WxMpTemplateMessage templateMessage) throws WxErrorException {
		// templateMessage has no @RequestBody, so Spring fills it from request parameters; the
		// String returned by sendTemplateMsg is handed back unchanged.
		String ret = wxMpService.getTemplateMsgService().sendTemplateMsg(templateMessage);
		return Ret.ok(ret);
	}
	
	@ApiOperation(value = "补全模板消息资料", 
			notes = "补全模板消息资料,针对没有templateId的模板")
	@GetMapping("/completeWechatTemplate/{id}")
	public Ret<WechatTemplate> completeTemplateMsg(@PathVariable("id") WechatTemplate wechatTemplate) {
		// The path id is converted to a WechatTemplate before the method runs; a null here means
		// no record matched that id.
		Bizs.assertNotNull(wechatTemplate, "id不存在");
		wechatTemplateSdk.completeTemplate(wechatTemplate);
		// Reads from the same instance that completeTemplate was given, returning only the listed
		// columns.
		return Ret.ok(wechatTemplate.select("id,templateCode,templateId,templateTitle,templateContent"));
	}
}
