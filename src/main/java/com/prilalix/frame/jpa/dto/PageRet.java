/*
 * Builds a paged success response. The converted page content becomes the data, and the page
 * number, size and total are copied from a Spring Data Page.
 */
package com.prilalix.frame.jpa.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.domain.Page;

/**
 * 自动封装分页结果：data为当前页的列表
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(description = "分页响应对象")
public class PageRet<T> extends ListRet<T> {
    @ApiModelProperty("页码(从1开始)")
    private int page;
    @ApiModelProperty("每页条数")
    private int size;
    @ApiModelProperty("总条数")
    private long total;

    public static <T, R> PageRet<R> map(Page<T> page, Function<T, R> converter) {
        PageRet<R> ret = new PageRet<>();
        // asOk sets the code and message to ok and stores the mapped list as the data.
        ret.asOk(page.getContent().stream().map(converter).collect(Collectors.toList()));
        // Converts back to one-based numbering, so Spring's page 0 is reported as 1.
        ret.setPage(page.getNumber() + 1);
        ret.setSize(page.getSize());
        ret.setTotal(page.getTotalElements());
        return ret;
    }
}
