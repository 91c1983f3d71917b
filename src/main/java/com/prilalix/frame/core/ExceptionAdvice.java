/*
 * Turns exceptions that escape web handlers into Ret responses. The response code is either a
 * message key or a status string, and its msg is resolved through MessageSdk for the current
 * locale. Validation errors are flattened into one newline-joined text by handleObjectErrors.
 * Business exceptions pass their own code and message through. Anything else reaches other, which
 * logs it and, only when CoreSdk reports debug, exposes the exception's class, message and object.
 * Lowest precedence lets other advice beans handle the same exceptions first.
 */
package com.prilalix.frame.core;

import com.prilalix.frame.core.utils.BeanUtils;
import com.prilalix.frame.core.utils.CollectionUtils;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.servlet.NoHandlerFoundException;

@RestControllerAdvice
@Order(Ordered.LOWEST_PRECEDENCE)
public class ExceptionAdvice {
    private static final Logger log = LoggerFactory.getLogger(ExceptionAdvice.class);
    @Autowired
    private MessageSdk messageSdk;
    @Autowired
    private CoreSdk coreSdk;

    /**
     * restful api 中抛出的参数异常，主要是 @RequestBody 中的 ObjectDTO 校验失败
     */
    @ExceptionHandler(MethodArgumentNotValidException.class)
    public Ret<?> handleMethodArgumentNotValid(MethodArgumentNotValidException e) {
        // The joined error text is the single message argument for sys.paramsError.
        return getRet("sys.paramsError", handleObjectErrors(e.getBindingResult().getAllErrors()));
    }

    /**
     * 普通表单校验异常
     */
    @ExceptionHandler(BindException.class)
    public Ret<?> bindException(BindException e) {
        // Form binding errors use the same formatting and key as request body validation.
        return getRet("sys.paramsError", handleObjectErrors(e.getBindingResult().getAllErrors()));
    }

    /**
     * 参数验证失败异常 因为此应用主要用于提供 rest api 方便 jsr303 验证 所有当 restful 参数非法时
     * 将由此处统一返回错误 message,并使用统一前端错误代码
     */
    @ExceptionHandler(ConstraintViolationException.class)
    public Ret<?> handleConstraintViolation(ConstraintViolationException e) {
        List<String> errorMsgs = new ArrayList<>();
        Set<ConstraintViolation<?>> bindErrors = e.getConstraintViolations();
        for (ConstraintViolation<?> bindError : bindErrors) {
            // Each entry is the property path followed directly by the message, with no separator
            // between them.
            errorMsgs.add(bindError.getPropertyPath() + bindError.getMessage());
        }
        StringBuilder builder = new StringBuilder();
        for (String errorMsg : errorMsgs) {
            builder.append(errorMsg).append("\r\n");
        }
        log.error("jpa jsr303 验证失败:" + errorMsgs, e);
        // The client gets only the generic 500 message; the violation details go only to the error
        // log.
        return getRet("500");
    }

    /**
     * 业务异常
     */
    @ExceptionHandler(BizException.class)
    public Ret<?> bizException(BizException e) {
        // No MessageSdk lookup happens here: the exception's own code and message are returned
        // unchanged.
        return new Ret<>().setCode(e.getCode()).setMsg(e.getMsg());
    }

    /**
     * 404
     */
    @ExceptionHandler(NoHandlerFoundException.class)
    public Ret<?> notFound(NoHandlerFoundException e) {
        return getRet("404");
    }

    /**
     * 405
     */
    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    public Ret<?> notSupported(HttpRequestMethodNotSupportedException e) {
        return getRet("405");
    }

    /**
     * 415 不支持的媒体类型 HttpMediaTypeNotSupportedException
     */
    @ExceptionHandler(HttpMediaTypeNotSupportedException.class)
    public Ret<?> httpMediaTypeNotSupportedException(HttpMediaTypeNotSupportedException e) {
        // The rejected content type is passed as the only message argument.
        return getRet("sys.http.mediaTypeNotSupported", e.getContentType());
    }

    /**
     * 415 spring 内部抛出的 MultipartException
     */
    @ExceptionHandler(MultipartException.class)
    public Ret<?> httpMediaTypeNotSupportedException(MultipartException e) {
        log.info("不支持文件上传的方式请求:" + e.getMessage(), e);
        // Multipart failures reuse the media-type key, with the fixed argument form-data.
        return getRet("sys.http.mediaTypeNotSupported", "form-data");
    }

    /**
     * 请求参数类型不匹配异常
     */
    @ExceptionHandler(MethodArgumentTypeMismatchException.class)
    public Ret<?> typeMismatchException(MethodArgumentTypeMismatchException e) {
        // getRequiredType may return null, so Object is reported as the type name in that case.
        String type = e.getRequiredType() == null ? "Object" : e.getRequiredType().getSimpleName();
        // The 400 message takes three arguments in this order: type name, parameter name, rejected
        // value.
        return getRet("400", type, e.getName(), e.getValue());
    }

    /**
     * 请求参数缺失异常
     */
    @ExceptionHandler(MissingServletRequestParameterException.class)
    public Ret<?> missingServletRequestParameterException(MissingServletRequestParameterException e) {
        // A missing parameter fills the same three slots, with an empty string as the value.
        return getRet("400", e.getParameterType(), e.getParameterName(), "");
    }


    /**
     * 请求消息体无法解析异常
     */
    @ExceptionHandler(HttpMessageNotReadableException.class)
    public Ret<?> messageNotReadableException(HttpMessageNotReadableException e) {
        Throwable cause = e.getCause();
        if (cause instanceof InvalidFormatException) {
            InvalidFormatException ex = (InvalidFormatException) cause;
            // Only the first path element is used, so for a nested property the outer field is
            // reported; an empty path falls back to arg.
            String fieldName = ex.getPath().isEmpty() ? "arg" : ex.getPath().get(0).getFieldName();
            return getRet("400", ex.getTargetType().getSimpleName(), fieldName, ex.getValue());
        } else {
            // Other unreadable bodies, such as malformed JSON, go to the generic handler and are
            // logged as unexpected.
            return other(e);
        }
    }

    /**
     * 其它
     */
    @ExceptionHandler(Exception.class)
    public Ret<?> other(Exception e) {
        log.error("意外异常：" + e.getMessage(), e);
        // The code stays 500 in debug mode; only msg and data are replaced.
        Ret<Object> ret = this.getRet("500");
        if (coreSdk.isDebug()) {
            // 在 debug 模式下使用异常详情
            ret.setMsg(e.getClass().getSimpleName() + ":" + e.getMessage());
            // The exception object itself becomes the response data, so its serialized form is
            // sent back in debug mode.
            ret.setData(e);
        }
        return ret;
    }

    /**
     * 获取 bindingResult validateResult 错误消息
     * 在 hibernate-validator 中，通过 @{@link org.hibernate.validator.constraints.ScriptAssert} 进行脚本校验时自定义的消息为字段名
     * 通过自定义 constraint 时，可以通过 ConstraintViolation 中修改返回消息，但是原始消息为 constraint 中的默认message
     * 因为元注解的注解类中必须要有可以接受返回消息的成员属性(message)，所有当校验器抛出异常时，通过反射获取原始的 annotation 类，然后取出其中的默认message
     * 但默认message 一般都是如，"{com.xxx.validator.Xxx.message}"、"{javax.validation.constraints.NotNull.message}"
     * 此处由于正常校验注解时设置的 message 一般都是自定义的文字描述，所以当仍然为一个属性值时可知是使用了默认 message，那么就使用反射生成一个属性描述
     */
    private String handleObjectErrors(List<ObjectError> list) {
        // 先获取 field 验证结果的错误消息
        List<String> fieldList = list
                .stream()
                .filter(it -> it instanceof FieldError)
                .map(it -> (FieldError) it)
                .map(it -> {
                    // The default message is the text already resolved by the validator, or null
                    // when none was given.
                    String msg = it.getDefaultMessage();
                    // A missing message, or one of 100 or more characters, becomes field =
                    // rejectedValue, for example age = -1.
                    if (msg == null || msg.length() >= 100) {
                        return String.format("%s = %s", it.getField(), it.getRejectedValue());
                    }
                    try {
                        // Reads the FieldError's source field by reflection to reach the
                        // underlying ConstraintViolation and its message template.
                        Object source = BeanUtils.getField(it, "source");
                        if (source instanceof ConstraintViolation && ((ConstraintViolation<?>) source).getMessageTemplate() != null) {
                            // 在 jsr 303 校验中该阶段肯定是一个 constraint 校验结果，但是当有消息模板时需要返回错误的属性名和错误原因描述
                            if (((ConstraintViolation<?>) source).getMessageTemplate().endsWith(".message}")) {
                                // A template ending in .message} means the constraint's default
                                // message was used, so the field name is prefixed with no
                                // separator, for example name followed by the message.
                                return it.getField() + msg;
                            }
                        }
                    } catch (Exception ex) {
                        // 当出错时直接输出错误原因，不处理
                        log.warn("消息转换出错:" + ex.getMessage(), ex);
                    }
                    // Reached when the source is not a violation, when the template is custom, or
                    // when reflection failed.
                    return msg;
                }).collect(Collectors.toList());

        // 在经过遍历行格式化后，可保证 field 字段内错误的消息都为最终格式化后的,所有最终消息输出为直接拼接即可
        List<String> otherList = list.stream()
                .filter(it -> !(it instanceof FieldError))
                .map(DefaultMessageSourceResolvable::getDefaultMessage)
                .collect(Collectors.toList());

        // Field messages come first, then object-level messages, each list keeping its original
        // order.
        List<String> errorMsgs = new ArrayList<>(fieldList);
        errorMsgs.addAll(otherList);
        // Entries are joined with CRLF, with an empty prefix and suffix.
        return CollectionUtils.joinToString(errorMsgs, "\r\n", "", "");
    }

    /**
     * The code is used both as the message key and as the response code, so a response carrying
     * 500 or sys.paramsError looked up that same key.
     */
    private Ret<Object> getRet(String code, Object... args) {
        String msg = messageSdk.getMsg(code, args);
        return new Ret<>().setCode(code).setMsg(msg);
    }
}
