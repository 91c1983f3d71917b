/*
 * Exposes admin HTTP endpoints under /admin/wechat/mp that forward straight to the
 * official-account client: permanent and temporary QR codes, creating and reading the menu, and
 * sending template messages. Only completeTemplateMsg goes through the local MpTemplateSdk, which
 * loads a stored template, completes it and returns a reduced view. WeChat API errors are not
 * caught here and leave the methods as WxErrorException.
 */
package com.prilalix.frame.wx.mp.api;

import com.prilalix.frame.core.dto.Ret;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.wx.mp.entity.MpTemplate;
import com.prilalix.frame.wx.mp.service.MpTemplateSdk;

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
@RequestMapping("/admin/wechat/mp")
public class MpAdminApi {

    @Autowired
    private WxMpService wxMpService;
    @Autowired
    private MpTemplateSdk wechatTemplateSdk;


    @PostMapping("qr/{sceneStr}")
    @ApiOperation(value = "生成永久二维码", notes = "传入场景文本，成功返回二维码url,二维码永久有效，文档：https://mp.weixin.qq.com/wiki?action=doc&id=mp1443433542&t=0.9274944716856435。")
    public Ret<String> qr(@PathVariable String sceneStr) throws WxErrorException {
        // Only the ticket's URL is returned; the rest of the ticket is dropped.
        WxMpQrCodeTicket wxMpQrCodeTicket = wxMpService.getQrcodeService().qrCodeCreateLastTicket(sceneStr);
        return Ret.ok(wxMpQrCodeTicket.getUrl());
    }

    @PostMapping("tempQr/{sceneStr}")
    @ApiOperation(value = "生成临时二维码", notes = "传入场景文本和有效期，成功返回二维码url，文档：https://mp.weixin.qq.com/wiki?action=doc&id=mp1443433542&t=0.9274944716856435。")
    public Ret<String> tempQr(@PathVariable String sceneStr, int expireSeconds) throws WxErrorException {
        WxMpQrCodeTicket wxMpQrCodeTicket = wxMpService.getQrcodeService().qrCodeCreateTmpTicket(sceneStr, expireSeconds);
        return Ret.ok(wxMpQrCodeTicket.getUrl());
    }


    @ApiOperation(value = "创建菜单", notes = "传入菜单json，返回菜单id，文档:https://mp.weixin.qq.com/wiki?t=resource/res_main&id=mp1421141013。")
    @PostMapping("/menu")
    public Ret<String> createMenu(@Valid MpAdminDto.CreateMenuDto dto) throws WxErrorException {
        // The menu JSON is passed on unparsed, so only WeChat checks its format.
        return Ret.ok(wxMpService.getMenuService().menuCreate(dto.getJson()));
    }

    @ApiOperation(value = "获取菜单", notes = "获取现有菜单,返回菜单结构,文档:https://mp.weixin.qq.com/wiki?t=resource/res_main&id=mp1421141014。")
    @GetMapping("/menu")
    public Ret<String> getMenu() throws WxErrorException {
        WxMpMenu wxMpMenu = wxMpService.getMenuService().menuGet();
        // When there is no menu, the response holds null instead of failing.
        return Ret.ok(wxMpMenu == null ? null : wxMpMenu.toJson());
    }

    @ApiOperation(value = "发送模板消息", notes = "发送模板消息,文档:http://mp.weixin.qq.com/wiki?t=resource/res_main&id=mp1433751277&token=&lang=zh_CN")
    @PostMapping("/sendMpTemplateMsg")
    public Ret<String> sendTemplateMsg(WxMpTemplateMessage templateMessage) throws WxErrorException {
        String ret = wxMpService.getTemplateMsgService().sendTemplateMsg(templateMessage);
        return Ret.ok(ret);
    }

    @ApiOperation(value = "补全模板消息资料", notes = "补全模板消息资料,针对没有templateId的模板")
    @GetMapping("/completeTemplate/{id}")
    public Ret<MpTemplate> completeTemplateMsg(
            @PathVariable Long id) {
        MpTemplate wechatTemplate = wechatTemplateSdk.read(id);
        // An unknown id stops with the message "id不存在" before anything is completed.
        Bizs.assertNotNull(wechatTemplate, "id不存在");
        wechatTemplateSdk.completeTemplate(wechatTemplate);
        // The instance handed to completeTemplate is the one returned, narrowed by select to id
        // and the wx fields.
        return Ret.ok(wechatTemplate.select("id,wxCode,wxId,wxTitle,wxContent"));
    }
}
