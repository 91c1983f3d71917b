/*
 * Lets implementers register extra bean definitions by writing only the registry callback, since
 * the bean-factory callback defaults to doing nothing. It also offers helpers to build a
 * definition backed by a supplier and to derive a default bean name from a class.
 */
package com.prilalix.frame.core.configuration;

import java.util.function.Supplier;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.GenericBeanDefinition;

/**
 * 简化 {@link BeanDefinitionRegistryPostProcessor} 接口，方便扩展，注册更多用户自定的bean
 */
public interface GenericBeanDefinitionRegistryPostProcessor extends BeanDefinitionRegistryPostProcessor {

    /**
     * Empty on purpose, so implementers need only override postProcessBeanDefinitionRegistry.
     */
    @Override
    default void postProcessBeanFactory(ConfigurableListableBeanFactory configurableListableBeanFactory) throws BeansException {

    }

    /**
     * 快速得到一个存放在spring容器中的类型
     *
     * @param beanClass 用户定义类型
     * @param beanSupplier bean获得通道
     * @param <T> 指定bean类型
     * @return 存放在容器中的类型
     */
    default <T> GenericBeanDefinition getDefinition(Class<T> beanClass, Supplier<T> beanSupplier) {
        // Spring calls the instance supplier to create the bean, instead of calling a constructor
        // of beanClass. beanClass is still used for lookups by type.
        GenericBeanDefinition beanDefinition = new GenericBeanDefinition();
        beanDefinition.setBeanClass(beanClass);
        beanDefinition.setInstanceSupplier(beanSupplier);
        return beanDefinition;
    }

    /**
     * 获得一个类型默认bean的名称
     * @param clazz 指定的类型
     * @return 该类型默认在容器里对应的 beanName
     */
    default String getDefaultBeanName(Class clazz) {
        // Lower-cases only the first character. For example, "UserService" becomes "userService"
        // and "A" becomes "a". An empty simple name, as for an anonymous class, makes substring
        // throw.
        String simpleName = clazz.getSimpleName();
        String firstChar = simpleName.substring(0, 1).toLowerCase();
        return simpleName.length() == 1 ? firstChar : firstChar + simpleName.substring(1);
    }
}
