/*
 * Provides admin read, create, update and delete of WeChat Work members under
 * /admin/wechatCp/user, each forwarding to the user service of the injected WxCpService. Create
 * and update take the member as a JSON body, while get and delete take the member id from the
 * path. Platform failures come back as WxErrorException and are mapped by the local handler to a
 * Ret carrying the platform's code, message and raw JSON.
 */
package com.prilalix.frame.wx.cp.api;

import com.prilalix.frame.core.Ret;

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

/**
 * 企业微信用户管理接口
 */
@RestController
@Api(tags = "企业微信")
@RequestMapping("/admin/wechatCp/user")
public class WechatCpUserAdminApi {

    @Autowired
    private WxCpService wxCpService;

    /**
     * Platform errors from this controller come back as a Ret holding the platform's error code,
     * the error message and the raw error JSON.
     */
    @ExceptionHandler(WxErrorException.class)
    public Ret<String> error(WxErrorException e) {
        // The numeric code is converted to its decimal string, so 12345 becomes "12345".
        return new Ret<String>().setCode(String.valueOf(e.getError().getErrorCode())).setMsg(e.getError().getErrorMsg()).setData(e.getError().getJson());
    }

    @ApiOperation(
            value = "读取用户",
            notes = "读取用户,文档:https://work.weixin.qq.com/api/doc?st=ST_PLACEHOLDER&vid=VID_PLACEHOLDER&cst=CST_PLACEHOLDER&deviceid=DEVICE_ID_PLACEHOLDER&version=2.8.5.2017&platform=win#90000/90135/90196"
    )
    @GetMapping("{id}")
    public Ret<WxCpUser> get(@PathVariable String id) throws WxErrorException {
        // The path id is the member's id string and is passed unchanged to getById; the returned
        // WxCpUser is wrapped as is.
        return Ret.ok(wxCpService.getUserService().getById(id));
    }

    @ApiOperation(
            value = "新增用户",
            notes = "新增用户,文档:https://work.weixin.qq.com/api/doc?st=ST_PLACEHOLDER&vid=VID_PLACEHOLDER&cst=CST_PLACEHOLDER&deviceid=DEVICE_ID_PLACEHOLDER&version=2.8.5.2017&platform=win#90000/90135/90195"
    )
    @PutMapping
    public Ret<?> add(@Valid @RequestBody WxCpUser wxCpUser) throws WxErrorException {
        // PUT creates and POST updates here; create returns nothing to pass on, so success is an
        // empty Ret.ok.
        wxCpService.getUserService().create(wxCpUser);
        return Ret.ok();
    }

    @ApiOperation(
            value = "更新用户",
            notes = "更新用户,文档:https://work.weixin.qq.com/api/doc?st=ST_PLACEHOLDER&vid=VID_PLACEHOLDER&cst=CST_PLACEHOLDER&deviceid=DEVICE_ID_PLACEHOLDER&version=2.8.5.2017&platform=win#90000/90135/90197"
    )
    @PostMapping
    public Ret<?> update(@Valid @RequestBody WxCpUser wxCpUser) throws WxErrorException {
        // The body is sent to update unchanged, and success is signalled only by the empty Ret.ok.
        wxCpService.getUserService().update(wxCpUser);
        return Ret.ok();
    }

    @ApiOperation(
            value = "删除用户",
            notes = "删除用户,文档:https://work.weixin.qq.com/api/doc?st=ST_PLACEHOLDER&vid=VID_PLACEHOLDER&cst=CST_PLACEHOLDER&deviceid=DEVICE_ID_PLACEHOLDER&version=2.8.5.2017&platform=win#90000/90135/90198"
    )
    @DeleteMapping("{id}")
    public Ret<?> delete(@Valid @PathVariable String id) throws WxErrorException {
        // The user service deletes by an array of ids, so the single path id is wrapped in a
        // one-element array.
        wxCpService.getUserService().delete(new String[]{id});
        return Ret.ok();
    }
}
