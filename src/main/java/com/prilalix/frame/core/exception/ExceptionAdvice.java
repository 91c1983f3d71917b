/*
 * Turns exceptions thrown while handling web requests into Ret response bodies. It runs at lowest
 * order, so advice with higher precedence is consulted first. Most handlers pick a message code
 * and pass it with arguments to getRet, which resolves the text through MessageUtils and uses the
 * same string as the Ret code. BizException instead keeps its own code and message. Validation
 * failures are flattened into one string by handleObjectErrors. Anything else, including
 * unreadable bodies not caused by a format error, ends in other, which logs it and, when CoreSdk
 * reports debug mode, adds the exception text and stack trace.
 */
package com.prilalix.frame.core.exception;

import com.prilalix.frame.core.dto.Ret;
import com.prilalix.frame.core.service.CoreSdk;
import com.prilalix.frame.core.utils.BeanUtils;
import com.prilalix.frame.core.utils.CollectionUtils;
import com.prilalix.frame.core.utils.MessageUtils;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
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
import org.springframework.web.multipart.support.MissingServletRequestPartException;
import org.springframework.web.servlet.NoHandlerFoundException;

@RestControllerAdvice
@Order(Ordered.LOWEST_PRECEDENCE)
public class ExceptionAdvice {
    private static final Logger log = LoggerFactory.getLogger(ExceptionAdvice.class);
    /**
     * Read only in other, to decide whether exception details go into the response.
     */
    @Autowired
    private CoreSdk coreSdk;

    /**
     * Gives the same reply as bindException: code sys.params.invalid, with all binding errors
     * joined into its single message argument.
     */
    @ExceptionHandler(MethodArgumentNotValidException.class)
    public Ret<?> handleMethodArgumentNotValid(MethodArgumentNotValidException e) {
        return getRet("sys.params.invalid", handleObjectErrors(e.getBindingResult().getAllErrors()));
    }

    /**
     * 验证参数错误.
     *
     * @param e 错误对象
     * @return 结果 DTO 对象
     */
    @ExceptionHandler(value = BindException.class)
    public Ret<?> bindException(BindException e) {
        return getRet("sys.params.invalid", handleObjectErrors(e.getBindingResult().getAllErrors()));
    }

    @ExceptionHandler(ConstraintViolationException.class)
    public Ret<?> handleConstraintViolation(ConstraintViolationException e) {
        List<String> errorMsgs = new ArrayList<>();
        Set<ConstraintViolation<?>> bindErrors = e.getConstraintViolations();
        // Each violation's property path and message are concatenated with no separator between
        // them.
        for (ConstraintViolation<?> bindError : bindErrors) {
            errorMsgs.add(bindError.getPropertyPath() + bindError.getMessage());
        }
        StringBuilder builder = new StringBuilder();
        for (String errorMsg : errorMsgs) {
            builder.append(errorMsg);
            builder.append("\r\n");
        }
        // The violation details only go to the log; the client gets the generic 500 code and its
        // message.
        log.error("jpa jsr303 验证失败:" + errorMsgs, e);
        return getRet("500");
    }

    /**
     * 业务异常.
     *
     * @param e 错误对象
     * @return 结果 DTO 对象
     */
    @ExceptionHandler(value = BizException.class)
    public Ret<?> bizException(BizException e) {
        // Code and message come straight from the exception, with no MessageUtils lookup.
        return new Ret<>().setCode(e.getCode()).setMsg(e.getMsg());
    }

    @ExceptionHandler(value = NoHandlerFoundException.class)
    public Ret<?> notFound(NoHandlerFoundException e) {
        // The HTTP status number doubles as the message key and the Ret code, as it does for 405,
        // 400 and 500 below.
        return getRet("404");
    }


    @ExceptionHandler(value = HttpRequestMethodNotSupportedException.class)
    public Ret<?> notSupported(HttpRequestMethodNotSupportedException e) {
        return getRet("405");
    }

    /**
     * Unsupported request Content-Type.
     *
     * @param e 错误对象
     * @return 结果 DTO 对象
     * @see HttpMediaTypeNotSupportedException
     */
    @ExceptionHandler(value = HttpMediaTypeNotSupportedException.class)
    public Ret<?> httpMediaTypeNotSupportedException(HttpMediaTypeNotSupportedException e) {
        // The rejected Content-Type is the message argument.
        return getRet("sys.http.mediaTypeNotSupported", e.getContentType());
    }

    /**
     * MultipartException.
     *
     * @param e 错误对象
     * @return 结果 DTO 对象
     * @see MultipartException
     */
    @ExceptionHandler(value = MultipartException.class)
    public Ret<?> httpMediaTypeNotSupportedException(MultipartException e) {
        // Logged at info only; the reply reuses the media-type code and names form-data as the
        // expected type.
        log.info("不支持文件上传的方式请求:" + e.getMessage(), e);
        return getRet("sys.http.mediaTypeNotSupported", "form-data");
    }

    @ExceptionHandler(value = MethodArgumentTypeMismatchException.class)
    public Ret<?> typeMismatchException(MethodArgumentTypeMismatchException e) {
        // getRequiredType may be null, in which case the type name falls back to "Object".
        String type = (e.getRequiredType() == null) ? "Object" : e.getRequiredType().getSimpleName();
        // The 400 message takes three arguments: type name, parameter name and rejected value;
        // e.g. ?id=abc bound to a Long gives Long, id, abc.
        return getRet("400", type, e.getName(), e.getValue());
    }

    @ExceptionHandler(value = MissingServletRequestParameterException.class)
    public Ret<?> missingServletRequestParameterException(MissingServletRequestParameterException e) {
        // Same three-argument 400 message, with an empty string in the rejected-value slot.
        return getRet("400", e.getParameterType(), e.getParameterName(), "");
    }

    /**
     * 缺少上传的文件（@RequestParam 的文件参数）
     */
    @ExceptionHandler(value = MissingServletRequestPartException.class)
    public Ret<?> missingServletRequestPartException(MissingServletRequestPartException e) {
        return getRet("sys.upload.fileNotNull");
    }

    @ExceptionHandler(value = HttpMessageNotReadableException.class)
    public Ret<?> messageNotReadableException(HttpMessageNotReadableException e) {
        Throwable cause = e.getCause();
        // Only a Jackson InvalidFormatException cause gets a field-level 400; e.g. {"age":"x"}
        // read into an int field gives int, age, x.
        if (cause instanceof InvalidFormatException) {
            InvalidFormatException ex = (InvalidFormatException) cause;
            // The first path element is taken, so for a nested value this is the outermost
            // property; an empty path falls back to "arg".
            String fieldName = ex.getPath().isEmpty() ? "arg" : ex.getPath().get(0).getFieldName();
            return getRet("400", ex.getTargetType().getSimpleName(), fieldName, ex.getValue());
        }
        // Every other unreadable body is treated as unexpected: it is logged at error and answered
        // with 500.
        return other(e);
    }

    @ExceptionHandler(Exception.class)
    public Ret<?> other(Exception e) {
        log.error("意外异常：" + e.getMessage(), e);
        Ret<Object> ret = getRet("500");
        // In debug mode the message becomes SimpleClassName:message and data carries the full
        // stack trace text; otherwise only the resolved 500 message is returned.
        if (coreSdk.isDebug()) {
            ret.setMsg(e.getClass().getSimpleName() + ":" + e.getMessage());
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            pw.flush();
            ret.setData(sw.toString());
        }
        return ret;
    }

    /**
     * Builds one string, field errors first and errors not bound to a field after them, passed to
     * CollectionUtils.joinToString with CRLF. A field error's default message is used as-is when
     * it is non-null and under 100 characters. It gets the field name and a space in front when
     * its source ConstraintViolation used a template ending in ".message}". Otherwise it becomes
     * "field = rejectedValue".
     */
    private String handleObjectErrors(List<ObjectError> list) {
        // field errors
        List<String> fieldList = list.stream().filter(it -> it instanceof FieldError).map(it -> (FieldError) it).map(it -> {
            String msg = it.getDefaultMessage();
            if (msg != null && msg.length() < 100) {
                try {
                    // The private "source" field is read through BeanUtils.getField; if that
                    // throws, a warning is logged and the plain message is kept.
                    Object source = BeanUtils.getField(it, "source");
                    if (source instanceof ConstraintViolation) {
                        if (((ConstraintViolation) source).getMessageTemplate() != null) {
                            if (((ConstraintViolation) source).getMessageTemplate().endsWith(".message}")) {
                                return it.getField() + " " + msg;
                            }
                        }
                    }
                    return msg;
                } catch (Exception ex) {
                    log.warn("消息转换出错:" + ex.getMessage(), ex);
                    return msg;
                }
            } else {
                // Reached for a null message or one of 100 or more characters; e.g. field age
                // rejected with -1 gives "age = -1".
                return String.format("%s = %s", it.getField(), it.getRejectedValue());
            }
        }).collect(Collectors.toList());
        // errors not bound to a field
        List<String> otherList = list.stream().filter(it -> !(it instanceof FieldError)).map(ObjectError::getDefaultMessage).collect(Collectors.toList());
        List<String> errorMsgs = new ArrayList<>(fieldList);
        errorMsgs.addAll(otherList);
        return CollectionUtils.joinToString(errorMsgs, "\r\n", "", "");
    }

    private Ret<Object> getRet(String code, Object... args) {
        // The code string serves both as the message key and, unchanged, as the Ret code.
        String msg = MessageUtils.getMsg(code, args);
        return new Ret<>().setCode(code).setMsg(msg);
    }
}
