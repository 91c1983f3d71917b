/*
 * Converts between objects and JSON with one Jackson ObjectMapper, preferring the bean from the
 * Spring context so its configured modules and settings apply. Every conversion goes through
 * getMapper and rethrows Jackson's exceptions as FrameException with the original as cause.
 */
package com.prilalix.frame.core.utils;

import com.prilalix.frame.core.exception.FrameException;
import com.prilalix.frame.core.dto.Ret;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * json工具类
 */
public class JsonUtils {

    private static final Logger log = LoggerFactory.getLogger(JsonUtils.class);

    /**
     * Set only once the Spring bean has been obtained; volatile makes the double-checked read in
     * getMapper see a fully published reference.
     */
    private static volatile ObjectMapper objectMapper = null;

    public static String toJson(Object target) {
        try {
            return getMapper().writeValueAsString(target);
        } catch (JsonProcessingException e) {
            throw FrameException.of("转换到json失败:" + e.getMessage(), e);
        }
    }

    public static JsonNode parseAsNode(String jsonString) {
        try {
            return getMapper().readTree(jsonString);
        } catch (IOException e) {
            throw FrameException.of("转换到json失败:" + e.getMessage(), e);
        }
    }

    public static <T> T parse(String jsonString, Class<T> type) {
        try {
            return getMapper().readValue(jsonString, type);
        } catch (IOException e) {
            throw FrameException.of("转换到json失败:" + e.getMessage(), e);
        }
    }

    public static <T> List<T> parseList(String jsonString, Class<T> type) {
        return parseGeneric(jsonString, List.class, type);
    }

    public static <T> Ret<T> parseRet(String jsonString, Class<T> dataType) {
        return parseGeneric(jsonString, Ret.class, dataType);
    }

    public static <G, T> G parseGeneric(String jsonString, Class<G> containerType, Class<T>... paramTypes) {
        try {
            // Example: parseGeneric(json, List.class, Foo.class) builds the Jackson type
            // List<Foo>, so elements are read as Foo rather than as maps; a parameter count that
            // does not fit the container throws IllegalArgumentException, which is not wrapped.
            JavaType type = getMapper().getTypeFactory().constructParametricType(containerType, paramTypes);
            return getMapper().readValue(jsonString, type);
        } catch (IOException e) {
            throw FrameException.of("转换到json失败:" + e.getMessage(), e);
        }
    }

    public static ObjectMapper getMapper() {
        ObjectMapper mapper = objectMapper;
        if (mapper == null) {
            synchronized (JsonUtils.class) {
                // Reread inside the lock so a thread that waited does not look up the bean again
                // after another thread stored it.
                mapper = objectMapper;
                try {
                    if (mapper == null) {
                        mapper = SpringUtils.getBean(ObjectMapper.class);
                    }
                } catch (Exception e) {
                    log.warn("无法从spring中获得object mapper bean:{}", e.getMessage());
                }
                // When Spring yields no bean, a new default mapper serves this call only and is
                // not cached, so the next call tries Spring again and gets another fresh
                // ObjectMapper if that fails.
                if (mapper != null) {
                    objectMapper = mapper;
                } else {
                    log.warn("无法使用spring context中的ObjectMapper对象处理json。");
                    mapper = new ObjectMapper();
                }
            }
        }
        return mapper;
    }
}
