/*
 * Exposes HTTP endpoints for multipart uploads and hands each file to UploadSdk, which checks the
 * path, stores the file and builds its URL. Public uploads land under a temp folder plus the
 * caller's subpath. The mine upload goes to a folder named by the current user's id. The safe
 * upload writes under the separate safe directory and returns a server path instead of a URL.
 * Results are wrapped in Ret or ListRet.
 */
package com.prilalix.frame.upload;

import com.prilalix.frame.P;
import com.prilalix.frame.core.Ret;
import com.prilalix.frame.jpa.dto.ListRet;
import com.prilalix.frame.shiro.service.ShiroSdk;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.apache.shiro.authz.annotation.RequiresUser;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Api(tags = "公共")
@RestController
@RequestMapping("/base/public")
public class UploadBaseApi {

    @Autowired
    private UploadSdk uploadSdk;

    @Autowired
    private ShiroSdk shiroSdk;

    @PostMapping("/upload")
    @ApiOperation(value = "上传文件", notes = "上传文件，返回文件web请求url")
    @ApiImplicitParams({
            @ApiImplicitParam(value = "文件", name = "file", paramType = "formData", dataType = "file", required = true),
            @ApiImplicitParam(value = "子路径", name = "subpath", paramType = "query", dataType = "string", required = true),
    })
    public Ret<UploadVo> upload(MultipartFile file, @RequestParam String subpath) {
        // temp is the first path segment and the caller's subpath the second, so subpath images
        // stores the file under saveDir/temp/images with a generated name.
        UploadVo result = uploadSdk.upload("temp", subpath, file);
        return Ret.ok(result);
    }

    @PostMapping("/uploads")
    @ApiOperation(value = "上传文件列表", notes = "上传文件列表，返回文件列表web请求的url列表")
    @ApiImplicitParams({
            @ApiImplicitParam(value = "文件列表", name = "files", paramType = "formData", dataType = "file", required = true),
            @ApiImplicitParam(value = "子路径", name = "subpath", paramType = "query", dataType = "string", required = true),
    })
    public ListRet<UploadVo> uploads(@RequestParam MultipartFile[] files, @RequestParam String subpath) {
        // Files are stored one by one in array order; if one fails, the exception propagates and
        // the files already written stay on disk.
        List<UploadVo> list = Arrays.stream(files).map(it -> uploadSdk.upload("temp", subpath, it))
                .collect(Collectors.toList());
        return ListRet.of(list);
    }

    @RequiresUser
    @PostMapping("/upload/mine")
    @ApiOperation(value = "上传我的文件", notes = "上传文件,存放到当前用户专属文件夹下，返回文件web请求url")
    @ApiImplicitParams(
            @ApiImplicitParam(value = "文件", name = "file", paramType = "formData", dataType = "file", required = true)
    )
    public Ret<UploadVo> uploadMine(MultipartFile file) {
        // The user id is the first segment and temp the second, so user 42 gets saveDir/42/temp;
        // RequiresUser guards the getMe call.
        UploadVo result = uploadSdk.upload(shiroSdk.getMe().getId().toString(), "temp", file);
        return Ret.ok(result);
    }

    @RequiresPermissions(P.SYS.UPLOAD_SAFE)
    @PostMapping("/uploadSafeFile")
    @ApiOperation(value = "上传安全文件", notes = "上传安全文件，返回文件在服务器的路径")
    @ApiImplicitParams({
            @ApiImplicitParam(value = "文件", name = "file", paramType = "formData", dataType = "file", required = true),
            @ApiImplicitParam(value = "子路径", name = "subpath", paramType = "query", dataType = "string", required = true),
    })
    public Ret<String> uploadSafeFile(@RequestParam MultipartFile file, @RequestParam String subpath) {
        // The file name is generated from a key plus the original suffix, and no suffix blacklist
        // applies on this path.
        String result = uploadSdk.uploadSafeFile(subpath, file);
        return Ret.ok(result);
    }

}
