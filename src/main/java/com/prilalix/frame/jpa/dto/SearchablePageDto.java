/*
 * Extends the sortable paging request with an optional keyword and an optional role id filter;
 * both stay null when absent.
 */
package com.prilalix.frame.jpa.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(description = "可搜索的分页请求对象")
public class SearchablePageDto extends SortablePageDto {
    @ApiModelProperty(value = "关键字")
    protected String keyword;
    @ApiModelProperty(value = "角色id")
    protected Long roleId;
}
