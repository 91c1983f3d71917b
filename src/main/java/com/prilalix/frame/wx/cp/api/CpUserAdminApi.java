/*
 * Exposes admin REST endpoints that read, create, update and delete enterprise WeChat members.
 * Each endpoint delegates to the user service of the injected WxCpService. Create is mapped to PUT
 * and update to POST, the reverse of a common convention, so clients must pick the verb by this
 * mapping. The write endpoints return an empty ok Ret, and WeChat errors are turned into Ret
 * responses by the controller's own exception handler.
 */
package com.prilalix.frame.wx.cp.api;

import com.prilalix.frame.core.dto.Ret;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.validation.Valid;

import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.cp.api.WxCpService;
import me.chanjar.weixin.cp.bean.WxCpUser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "企业微信")
@RequestMapping("/admin/wechat/cp/user")
public class CpUserAdminApi {

    /**
     * All four endpoints reach the member API through this one client's user service.
     */
    @Autowired
    private WxCpService wxCpService;


    /**
     * Scoped to this controller. WeChat errors from the user service come back as a Ret with the
     * WeChat error code as its code, the error message and the raw error JSON.
     */
    @ExceptionHandler(WxErrorException.class)
    public Ret<String> error(WxErrorException e) {
        return new Ret<String>().setCode(String.valueOf(e.getError().getErrorCode())).setMsg(e.getError().getErrorMsg()).setData(e.getError().getJson());
    }

    @ApiOperation(value = "读取用户", notes = "读取用户,文档:https://work.weixin.qq.com/api/doc?st=ST_PLACEHOLDER&vid=VID_PLACEHOLDER&cst=CST_PLACEHOLDER&deviceid=DEVICE_ID_PLACEHOLDER&version=2.8.5.2017&platform=win#90000/90135/90196")
    @GetMapping("{id}")
    public Ret<WxCpUser> get(@PathVariable String id) throws WxErrorException {
        // The member returned by the service is wrapped unchanged, so the response carries the
        // same fields as WxCpUser.
        return Ret.ok(wxCpService.getUserService().getById(id));
    }

    @ApiOperation(value = "新增用户", notes = "新增用户,文档:https://work.weixin.qq.com/api/doc?st=ST_PLACEHOLDER&vid=VID_PLACEHOLDER&cst=CST_PLACEHOLDER&deviceid=DEVICE_ID_PLACEHOLDER&version=2.8.5.2017&platform=win#90000/90135/90195")
    @PutMapping
    public Ret<?> add(@Valid @RequestBody WxCpUser wxCpUser) throws WxErrorException {
        // The whole request body is sent as the new member; nothing is filled in or checked here
        // beyond validation.
        wxCpService.getUserService().create(wxCpUser);
        return Ret.ok();
    }

    @ApiOperation(value = "更新用户", notes = "更新用户,文档:https://work.weixin.qq.com/api/doc?st=ST_PLACEHOLDER&vid=VID_PLACEHOLDER&cst=CST_PLACEHOLDER&deviceid=DEVICE_ID_PLACEHOLDER&version=2.8.5.2017&platform=win#90000/90135/90197")
    @PostMapping
    public Ret<?> update(@Valid @RequestBody WxCpUser wxCpUser) throws WxErrorException {
        // Update reuses the same WxCpUser body shape as create; which member changes is decided by
        // the data inside the body.
        wxCpService.getUserService().update(wxCpUser);
        return Ret.ok();
    }

    @ApiOperation(value = "删除用户", notes = "删除用户,文档:https://work.weixin.qq.com/api/doc?st=ST_PLACEHOLDER&vid=VID_PLACEHOLDER&cst=CST_PLACEHOLDER&deviceid=DEVICE_ID_PLACEHOLDER&version=2.8.5.2017&platform=win#90000/90135/90198")
    @DeleteMapping("{id}")
    public Ret<?> delete(@Valid @PathVariable String id) throws WxErrorException {
        // The service deletes by an array of ids, so the single path id is wrapped in a
        // one-element array and exactly one member is removed per call.
        wxCpService.getUserService().delete(new String[]{id});
        return Ret.ok();
    }
}
