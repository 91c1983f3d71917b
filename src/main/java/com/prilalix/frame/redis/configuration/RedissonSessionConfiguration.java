/*
 * Stores HTTP sessions in Redis through Redisson and resolves session ids with
 * CommonHttpSessionIdResolver, using the configured session name and timeout. Creating the
 * resolver also rewrites the repository's default lifetime, so the configured timeout replaces the
 * 1800 seconds set in sessionRepository.
 */
package com.prilalix.frame.redis.configuration;

import com.prilalix.frame.auth.session.CommonHttpSessionIdResolver;

import org.redisson.api.RedissonClient;
import org.redisson.spring.session.RedissonSessionRepository;
import org.redisson.spring.session.config.RedissonHttpSessionConfiguration;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.session.web.http.HttpSessionIdResolver;

public class RedissonSessionConfiguration extends RedissonHttpSessionConfiguration {

    /**
     * 由 RedisAutoConfig 导入，没有 @EnableRedissonHttpSession 的属性可读；会话参数由下面的 bean 方法设置
     */
    @Override
    public void setImportMetadata(AnnotationMetadata importMetadata) {
    }

    @Bean
    public RedissonSessionRepository sessionRepository(RedissonClient redissonClient, ApplicationEventPublisher eventPublisher) {
        RedissonSessionRepository repository = new RedissonSessionRepository(redissonClient, eventPublisher, "");
        //设置redission的session生命周期（默认30分钟）
        repository.setDefaultMaxInactiveInterval(1800);
        return repository;
    }


    @Bean
    public HttpSessionIdResolver httpSessionIdResolver(RedissonSessionRepository sessionRepository, RedisProperties redisProperties) {
        // The repository is a parameter here, so it already exists when this runs and keeps the
        // configured value.
        sessionRepository.setDefaultMaxInactiveInterval((int) redisProperties.getHttpSessionTimeout().getSeconds());
        // The Duration is cut to whole seconds and cast to int; three days gives 259200.
        return new CommonHttpSessionIdResolver(redisProperties.getHttpSessionName(), (int) redisProperties.getHttpSessionTimeout().getSeconds());
    }

}
