/*
 * Exposes admin create, read, update and delete for WeChat Work departments under
 * /admin/wechatCp/department, plus a listing of the members of one department. Every endpoint
 * forwards straight to the department or user service of the one injected WxCpService and wraps
 * the result in Ret or ListRet. Platform failures surface as WxErrorException and are turned into
 * an error Ret by the local handler, so callers get a Ret body on both success and platform
 * failure.
 */
package com.prilalix.frame.wx.cp.api;

import com.prilalix.frame.core.Ret;
import com.prilalix.frame.jpa.dto.ListRet;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiOperation;

import javax.validation.Valid;

import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.cp.api.WxCpService;
import me.chanjar.weixin.cp.bean.WxCpDepart;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 企业微信部门管理接口
 */
@RestController
@Api(tags = "企业微信")
@RequestMapping("/admin/wechatCp/department")
public class WechatCpDepartmentAdminApi {

    /**
     * Each request fetches the department or user sub-service from this client at call time rather
     * than holding one in a field.
     */
    @Autowired
    private WxCpService wxCpService;

    /**
     * Any WxErrorException thrown by an endpoint in this controller is returned as a Ret. The Ret
     * carries the platform's error code, its error message and its raw error JSON instead of
     * letting the exception propagate.
     */
    @ExceptionHandler(WxErrorException.class)
    public Ret<String> error(WxErrorException e) {
        // The numeric platform code becomes its decimal string, so an error code 12345 is reported
        // as code "12345" with the platform message and JSON alongside.
        return new Ret<String>().setCode(String.valueOf(e.getError().getErrorCode())).setMsg(e.getError().getErrorMsg()).setData(e.getError().getJson());
    }

    @ApiOperation(
            value = "获取部门列表",
            notes = "获取部门列表,文档:https://work.weixin.qq.com/api/doc?st=ST_PLACEHOLDER&vid=VID_PLACEHOLDER&cst=CST_PLACEHOLDER&deviceid=DEVICE_ID_PLACEHOLDER&version=2.8.5.2017&platform=win#90000/90135/90208"
    )
    @GetMapping
    public ListRet<WxCpDepart> list() throws WxErrorException {
        // null is passed as the department id, so the call is not narrowed to a given department;
        // the whole returned list is wrapped by ListRet.
        return ListRet.of(wxCpService.getDepartmentService().list(null));
    }

    @ApiOperation(
            value = "新增部门",
            notes = "创建部门,文档:https://work.weixin.qq.com/api/doc?st=ST_PLACEHOLDER&vid=VID_PLACEHOLDER&cst=CST_PLACEHOLDER&deviceid=DEVICE_ID_PLACEHOLDER&version=2.8.5.2017&platform=win#90000/90135/90205"
    )
    @PutMapping
    public Ret<Long> add(@Valid @RequestBody WxCpDepart dto) throws WxErrorException {
        // PUT creates here; create returns the id of the new department, which this endpoint hands
        // back in the Ret.
        return Ret.ok(wxCpService.getDepartmentService().create(dto));
    }

    @ApiOperation(
            value = "更新部门",
            notes = "更新部门,文档:https://work.weixin.qq.com/api/doc?st=ST_PLACEHOLDER&vid=VID_PLACEHOLDER&cst=CST_PLACEHOLDER&deviceid=DEVICE_ID_PLACEHOLDER&version=2.8.5.2017&platform=win#90000/90135/90206"
    )
    @PostMapping
    public Ret<?> update(@Valid @RequestBody WxCpDepart dto) throws WxErrorException {
        // POST updates; the department in the body is sent as is and, since update returns
        // nothing, an empty Ret.ok signals success.
        wxCpService.getDepartmentService().update(dto);
        return Ret.ok();

    }

    @ApiOperation(
            value = "删除部门",
            notes = "更新部门,文档:https://work.weixin.qq.com/api/doc?st=ST_PLACEHOLDER&vid=VID_PLACEHOLDER&cst=CST_PLACEHOLDER&deviceid=DEVICE_ID_PLACEHOLDER&version=2.8.5.2017&platform=win#90000/90135/90206"
    )
    @DeleteMapping("{id}")
    public Ret<?> update(@PathVariable Long id) throws WxErrorException {
        // The path id is passed straight to delete; any refusal by the platform arrives as
        // WxErrorException and goes through the error handler.
        wxCpService.getDepartmentService().delete(id);
        return Ret.ok();
    }

    @ApiOperation(
            value = "获取部门用户",
            notes = "获取部门用户,文档:https://work.weixin.qq.com/api/doc?st=ST_PLACEHOLDER&vid=VID_PLACEHOLDER&cst=CST_PLACEHOLDER&deviceid=DEVICE_ID_PLACEHOLDER&version=2.8.5.2017&platform=win#90000/90135/90200"
    )
    @GetMapping("/{departmentId}/user")
    @ApiImplicitParam(value = "是否需要递归下级部门成员", name = "fetchId", dataType = "boolean")
    public ListRet<?> listUser(@PathVariable Long departmentId, @RequestParam(defaultValue = "false") boolean fetchId) throws WxErrorException {
        // fetchId is passed as the fetch-children flag and defaults to false, so without it only
        // the department's own members are listed; the trailing 0 is passed as is.
        return ListRet.of(wxCpService.getUserService().listByDepartment(departmentId, fetchId, 0));
    }
}
