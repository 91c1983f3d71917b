/*
 * Wraps a list as a successful Ret response, optionally converting each element first.
 */
package com.prilalix.frame.jpa.dto;

import com.prilalix.frame.core.dto.Ret;

import io.swagger.annotations.ApiModel;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * 自动封装List列表集合对象
 */
@Data
@ApiModel(description = "列表响应对象")
public class ListRet<T> extends Ret<List<T>> {
    public static <T> ListRet<T> of(List<T> list) {
        ListRet<T> ret = new ListRet<>();
        ret.asOk(list);
        return ret;
    }

    public static <T, R> ListRet<R> map(List<T> list, Function<T, R> converter) {
        // Builds a new list in source order; a null list throws NullPointerException at
        // list.stream().
        return ListRet.of(list.stream().map(converter).collect(Collectors.toList()));
    }
}
