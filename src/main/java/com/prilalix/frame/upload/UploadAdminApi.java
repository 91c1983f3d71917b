/*
 * Exposes an admin-only multipart upload endpoint under /admin/public. It passes the uploaded file
 * and a caller-chosen subpath to UploadSdk and returns the string the SDK reports as the stored
 * path, wrapped in Ret.
 */
package com.prilalix.frame.upload;

import com.prilalix.frame.P;
import com.prilalix.frame.core.Ret;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Api(tags = "公共")
@RestController
@RequestMapping("/admin/public")
public class UploadAdminApi {
    /**
     * Injected by Spring. All storage work happens in this SDK, so the controller keeps no state
     * of its own.
     */
    @Autowired
    private UploadSdk uploadSdk;

    /**
     * Returns the server-side path of the stored file, wrapped in Ret; only a user holding the
     * permission to upload safe files may call it.
     */
    @RequiresPermissions(P.SYS.UPLOAD_SAFE)
    @PostMapping("/uploadSafeFile")
    @ApiOperation(value = "上传安全文件", notes = "上传安全文件，返回文件在服务器的路径，要求权限:sys")
    @ApiImplicitParams({
            // Both parameters are required, so Spring rejects a request that lacks either the file
            // part or the subpath query before the method runs.
            @ApiImplicitParam(value = "文件", name = "file", paramType = "formData", dataType = "file", required = true),
            @ApiImplicitParam(value = "子路径", name = "subpath", paramType = "query", dataType = "string", required = true)
    })
    public Ret<String> uploadSafeFile(@RequestParam MultipartFile file, @RequestParam String subpath) {
        // The argument order is subpath first, then file, and the returned string is passed on
        // unchanged.
        String result = uploadSdk.uploadSafeFile(subpath, file);
        return Ret.ok(result);
    }
}
