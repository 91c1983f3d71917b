/*
 * Lets a module contribute default properties to the Spring environment by implementing a single
 * method. The default hook then appends those properties as a property source.
 */
package com.prilalix.frame.core.configuration;

import java.util.Properties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * 简化 {@link EnvironmentPostProcessor}：实现类给出默认配置，放在最低优先级，应用自己的配置可覆盖
 */
public interface GenericEnvironmentPostProcessor extends EnvironmentPostProcessor {

    /**
     * 默认配置
     */
    Properties getProperties();

    @Override
    default void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        // addLast places the source behind every existing one, so any key the application already
        // defines wins; the source is named after the implementing class.
        environment.getPropertySources().addLast(new PropertiesPropertySource(getClass().getName(), getProperties()));
    }
}
