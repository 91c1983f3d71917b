/*
 * Signals a business error and keeps its code and message as separate fields for building the
 * error response.
 */
package com.prilalix.frame.core.exception;

/**
 * 业务异常：携带错误码和已国际化的信息，由 ExceptionAdvice 转为 Ret
 */
public class BizException extends RuntimeException {
    private final String code;
    private final String msg;

    public BizException(String code, String msg) {
        // The exception's own message joins the two; for example, code "x" and msg "y" give "x:y".
        super(code + ":" + msg);
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
