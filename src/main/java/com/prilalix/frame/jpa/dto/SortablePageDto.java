/*
 * Adds an optional sort field and direction to PageDto's paging request and folds them into the
 * Pageable it produces.
 */
package com.prilalix.frame.jpa.dto;

import com.prilalix.frame.core.utils.StringUtils;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

@Data
@ApiModel(description = "可排序的分页请求对象")
public class SortablePageDto extends PageDto {
    @ApiModelProperty(value = "排序字段")
    protected String orderBy;
    @ApiModelProperty(value = "排序顺序(ASC/DESC)", example = "ASC")
    protected Sort.Direction direction;

    @Override
    public Pageable toPageable() {
        // Sorting is used only when both parts are present; for example orderBy "age" with a null
        // direction falls back to PageDto's own conversion.
        if (getDirection() != null && StringUtils.isNotBlank(getOrderBy())) {
            return toPageable(getOrderBy(), getDirection());
        }
        return super.toPageable();
    }

}
