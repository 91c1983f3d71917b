/*
 * Gives admins REST endpoints that pass WeCom department create, read, update and delete, and
 * member listing, straight to WxCpService. The department calls go to its department service and
 * the member listing goes to its user service. Results are wrapped in Ret or ListRet. A
 * WxErrorException thrown by any of these calls is handled by the local exception handler instead
 * of escaping the controller. The only state is the injected service.
 */
package com.prilalix.frame.wx.cp.api;

import com.prilalix.frame.core.dto.Ret;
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

@RestController
@Api(tags = "企业微信")
@RequestMapping("/admin/wechat/cp/department")
public class CpDepartmentAdminApi {
    @Autowired
    private WxCpService wxCpService;


    /**
     * WeChat API errors from any endpoint here are caught and returned as a Ret whose code is the
     * WeChat error code, carrying the error message and raw JSON, instead of surfacing as a server
     * error.
     */
    @ExceptionHandler(WxErrorException.class)
    public Ret<String> error(WxErrorException e) {
        return new Ret<String>().setCode(String.valueOf(e.getError().getErrorCode())).setMsg(e.getError().getErrorMsg()).setData(e.getError().getJson());
    }


    @ApiOperation(value = "获取部门列表", notes = "获取部门列表,文档:https://work.weixin.qq.com/api/doc?st=ST_PLACEHOLDER&vid=VID_PLACEHOLDER&cst=CST_PLACEHOLDER&deviceid=DEVICE_ID_PLACEHOLDER&version=2.8.5.2017&platform=win#90000/90135/90208")
    @GetMapping
    public ListRet<WxCpDepart> list() throws WxErrorException {
        // No department id is passed, so the request is not narrowed to one department.
        return ListRet.of(wxCpService.getDepartmentService().list(null));
    }

    @ApiOperation(value = "新增部门", notes = "创建部门,文档:https://work.weixin.qq.com/api/doc?st=ST_PLACEHOLDER&vid=VID_PLACEHOLDER&cst=CST_PLACEHOLDER&deviceid=DEVICE_ID_PLACEHOLDER&version=2.8.5.2017&platform=win#90000/90135/90205")
    @PutMapping
    public Ret<Long> add(@Valid @RequestBody WxCpDepart dto) throws WxErrorException {
        // PUT creates the department here; the Long returned by create is sent back to the caller.
        return Ret.ok(wxCpService.getDepartmentService().create(dto));
    }

    @ApiOperation(value = "更新部门", notes = "更新部门,文档:https://work.weixin.qq.com/api/doc?st=ST_PLACEHOLDER&vid=VID_PLACEHOLDER&cst=CST_PLACEHOLDER&deviceid=DEVICE_ID_PLACEHOLDER&version=2.8.5.2017&platform=win#90000/90135/90206")
    @PostMapping
    public Ret<?> update(@Valid @RequestBody WxCpDepart dto) throws WxErrorException {
        // POST updates. The plain ok is returned only after the call succeeds, and a failure goes
        // to the error handler.
        wxCpService.getDepartmentService().update(dto);
        return Ret.ok();
    }

    @ApiOperation(value = "删除部门", notes = "更新部门,文档:https://work.weixin.qq.com/api/doc?st=ST_PLACEHOLDER&vid=VID_PLACEHOLDER&cst=CST_PLACEHOLDER&deviceid=DEVICE_ID_PLACEHOLDER&version=2.8.5.2017&platform=win#90000/90135/90206")
    @DeleteMapping("{id}")
    public Ret<?> update(@PathVariable Long id) throws WxErrorException {
        // This method shares the name update with the one above, but it is a separate overload
        // selected by DELETE on the id path.
        wxCpService.getDepartmentService().delete(id);
        return Ret.ok();
    }

    @ApiOperation(value = "获取部门用户", notes = "获取部门用户,文档:https://work.weixin.qq.com/api/doc?st=ST_PLACEHOLDER&vid=VID_PLACEHOLDER&cst=CST_PLACEHOLDER&deviceid=DEVICE_ID_PLACEHOLDER&version=2.8.5.2017&platform=win#90000/90135/90200")
    @GetMapping("/{departmentId}/user")
    @ApiImplicitParam(value = "是否需要递归下级部门成员", name = "fetchId", dataType = "boolean")
    public ListRet<?> listUser(@PathVariable Long departmentId, @RequestParam(defaultValue = "false") boolean fetchId) throws WxErrorException {
        // fetchId is passed as the recursion flag and defaults to false when absent; the third
        // argument is fixed at 0.
        return ListRet.of(wxCpService.getUserService().listByDepartment(departmentId, fetchId, 0));
    }

}
