/*
 * Registers each constant of an enum as its own Spring bean, named as described on getBeanName.
 * The bean factory calls postProcessBeanDefinitionRegistry once, and that call adds one definition
 * per constant.
 */
package com.prilalix.frame.core.configuration;

import java.util.Objects;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.core.GenericTypeResolver;

/**
 * 安放枚举类型元素的bean
 *
 * @param <T> 代表枚举类型
 */
public class EnumBeanRegister<T extends Enum<T>> implements GenericBeanDefinitionRegistryPostProcessor {

    private Class<T> enumClass;

    /**
     * For subclasses such as a class extending EnumBeanRegister with a concrete enum type, where
     * that type is read from the subclass declaration.
     */
    protected EnumBeanRegister() {
        enumClass = getTypeArgument();
    }

    /**
     * For direct use when the enum type is known at the call site. Null is rejected at once.
     */
    public EnumBeanRegister(Class<T> enumClass) {
        Objects.requireNonNull(enumClass);
        this.enumClass = enumClass;
    }

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        // An enum with no constants registers nothing.
        for (T it : enumClass.getEnumConstants()) {
            // The supplier returns the existing constant, so Spring never tries to instantiate the
            // enum type.
            GenericBeanDefinition definition = getDefinition(enumClass, () -> it);
            registry.registerBeanDefinition(getBeanName(it), definition);
        }
    }

    /**
     * 获得存放枚举元素的bean 名称
     *
     * @param element 指定元素
     * @return 默认返回： "{枚举类名}.{元素名}"， 如：Power.VIEW_AUDIT
     */
    protected String getBeanName(T element) {
        // E.g. Power.VIEW_AUDIT; the declaring class is used, since a constant with its own class
        // body has an anonymous class of its own.
        return element.getDeclaringClass().getSimpleName() + "." + element.name();
    }

    /**
     * 在子类类型中自动获得实际类型
     */
    @SuppressWarnings("unchecked")
    private Class<T> getTypeArgument() {
        // Resolves the type argument from the runtime subclass. A subclass that leaves the type
        // raw or generic yields no usable result and ends in an IllegalArgumentException.
        Class<?>[] classes = GenericTypeResolver.resolveTypeArguments(getClass(), EnumBeanRegister.class);
        if (classes != null && classes.length != 0) {
            return (Class<T>) classes[0];
        } else {
            throw new IllegalArgumentException(String.format("无法获得[%s]相对[%s]泛型参数",
                    getClass().getSimpleName(), EnumBeanRegister.class.getSimpleName()));
        }
    }
}
