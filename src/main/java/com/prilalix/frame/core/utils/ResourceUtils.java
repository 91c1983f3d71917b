/*
 * Resolves Spring-style resource locations through one shared resolver, either to a stream or, for
 * wildcard patterns, to every matching resource.
 */
package com.prilalix.frame.core.utils;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * 资源工具：路径同spring，如 classpath:a.txt、file:/a.txt、classpath*:/META-INF/*.properties
 */
public class ResourceUtils {
    private static final PathMatchingResourcePatternResolver RESOLVER = new PathMatchingResourcePatternResolver(new DefaultResourceLoader());

    public static InputStream getInputStream(String path) throws IOException {
        // A missing resource surfaces as an IOException when the stream is opened.
        return RESOLVER.getResource(path).getInputStream();
    }

    public static Resource[] getResourcesByWildcard(String pattern) throws IOException {
        // A classpath*: pattern can return matches from several jars, and the array may be empty.
        return RESOLVER.getResources(pattern);
    }
}
