/*
 * Returns an uploaded file's server path together with its web URL, built through the
 * all-arguments constructor.
 */
package com.prilalix.frame.upload.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 上传结果：文件的存放路径和web请求url
 */
@Data
@AllArgsConstructor
@ApiModel(description = "上传结果")
public class UploadVo {
    @ApiModelProperty("文件在服务器的路径")
    private String path;
    @ApiModelProperty("文件web请求url")
    private String url;
}
