/*
 * Builds a fixed set of Spring Boot property defaults that this module supplies through
 * GenericEnvironmentPostProcessor: bean overriding, circular references, MVC path matching,
 * open-in-view and the Druid pool with its monitoring servlet and web statistics filter.
 */
package com.prilalix.frame.jpa.configuration;

import com.prilalix.frame.core.configuration.GenericEnvironmentPostProcessor;

import java.util.Properties;

/**
 * JPA及Druid连接池的默认配置
 */
public class JpaEnvironmentPostProcessor implements GenericEnvironmentPostProcessor {
    /**
     * Returns a new Properties object on every call, so callers cannot change the defaults that
     * later calls return.
     */
    @Override
    public Properties getProperties() {
        Properties properties = new Properties();

        // 各模块的配置类与 FrameAutoConfiguration 会重复登记同一 Repository，允许后者覆盖
        properties.put("spring.main.allow-bean-definition-overriding", "true");
        // RedissonSessionConfiguration 的 HttpSessionIdResolver 由其自身提供，形成循环引用
        properties.put("spring.main.allow-circular-references", "true");
        // springfox 2.9.2 只支持 AntPathMatcher（Spring Boot 2.6 起默认为 PathPatternParser）
        properties.put("spring.mvc.pathmatch.matching-strategy", "ant_path_matcher");
        // Keeps the EntityManager open for the whole web request, so lazy associations can still
        // load after the service layer has returned.
        properties.put("spring.jpa.open-in-view", "true");//如果为false则关闭,如果为true则开启

        // 连接池配置详细信息可参见：com.alibaba.druid.pool.DruidDataSource
        properties.put("spring.datasource.druid.max-active", "1000");//最大连接池数量
        // The monitoring page reads the statistics gathered by the stat filter configured below.
        properties.put("spring.datasource.druid.stat-view-servlet.enabled", "true");//启用Druid内置监视页面
        // Enables Druid's SQL statistics collection, which feeds the monitoring page.
        properties.put("spring.datasource.druid.filters", "stat");//配置监控统计拦截的filter
        properties.put("spring.datasource.druid.stat-view-servlet.allow", "127.0.0.1");//设置白名单，默认只允许本机访问（不填则允许所有访问）
        properties.put("spring.datasource.druid.stat-view-servlet.login-username", "admin");//登录druid监控页面用户名
        properties.put("spring.datasource.druid.stat-view-servlet.login-password", "CHANGE_ME");//登录druid监控页面密码
        // Druid checks connections that have sat idle past its eviction interval when they are
        // borrowed.
        properties.put("spring.datasource.druid.test-while-idle", "true");//检查连接池中的空闲连接
        properties.put("spring.datasource.druid.web-stat-filter.exclusions", "*.js,*.gif,*.png,*.css,*.ico,/druid/*");//不统计静态资源及监控页面自身的访问
        // Turns off per-session statistics in the web statistics filter.
        properties.put("spring.datasource.druid.web-stat-filter.session-stat-enable", "false");

        return properties;
    }
}
