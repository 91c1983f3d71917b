/*
 * Binds a one-based page number and a page size from a request and converts them to Spring Data's
 * zero-based Pageable.
 */
package com.prilalix.frame.jpa.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import lombok.Data;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

@Data
@ApiModel(description = "分页请求对象")
public class PageDto {
    @Min(1)
    @ApiModelProperty(value = "页码(从1开始)", example = "1")
    protected int page = 1;
    @Min(1)
    @Max(1000)
    @ApiModelProperty(value = "每页条数", example = "10")
    protected int size = 10;

    public Pageable toPageable() {
        // Subtracts one because PageRequest pages start at zero; for example, page 1 with size 10
        // reads from offset 0, and @Min(1) keeps the index non-negative once validated.
        return PageRequest.of(page - 1, size);
    }

    public Pageable toPageable(String orderBy, Sort.Direction direction) {
        return PageRequest.of(page - 1, size, direction, orderBy);
    }
}
