/*
 * Runtime exception for program or configuration errors, with constructors for a message alone or
 * for a message plus a cause.
 */
package com.prilalix.frame.core.exception;

/**
 * 框架异常：程序或配置错误，不向前端展示具体信息
 */
public class FrameException extends RuntimeException {

    public FrameException(String message) {
        super(message);
    }

    public FrameException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Static shorthand for the two-argument constructor.
     */
    public static FrameException of(String message, Throwable cause) {
        return new FrameException(message, cause);
    }
}
