/*
 * Describes a JavaBean property recognised from accessor method names. of() takes one getter or
 * setter and derives the name (first letter lowercased) and alias (first letter uppercased) from
 * the part after the prefix. It then stores the method in the getter or setter list. Both lists
 * are returned directly and stay mutable, so callers can add further accessors of the same
 * property. The static tests classify methods only by prefix, parameter count and staticness, and
 * equals and hashCode cover all four fields, the method lists included.
 */
package com.prilalix.frame.core.utils;

import com.prilalix.frame.core.exception.FrameException;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.springframework.lang.Nullable;

/**
 * JavaBean属性
 */
public class BeanProperty {
    /**
     * From getUserName this is userName; only the first character changes, so getURL gives uRL.
     */
    private String name;
    private String alias;
    private List<Method> getters = new ArrayList<>();
    private List<Method> setters = new ArrayList<>();

    public static BeanProperty of(Method getterOrSetter) {
        // Both are computed before the check; for a non-accessor they are null and a
        // FrameException is thrown.
        String name = getPropertyName(getterOrSetter);
        String alias = getPropertyAlias(getterOrSetter);
        if (name == null) {
            throw new FrameException(getterOrSetter + "不是一个有效的getter或者setter");
        }
        BeanProperty beanProperty = new BeanProperty();
        beanProperty.setName(name);
        beanProperty.setAlias(alias);
        // A method cannot pass both tests, since a getter takes no parameters and a setter takes
        // one.
        if (isGetter(getterOrSetter)) {
            beanProperty.getGetters().add(getterOrSetter);
        } else {
            beanProperty.getSetters().add(getterOrSetter);
        }
        return beanProperty;
    }

    /**
     * 获取属性方法的属性名称
     *
     * @param method getter/setter方法
     * @return 属性的名称
     */
    @Nullable
    public static String getPropertyName(Method method) {
        String name = getPropertyMethodName(method);
        return name == null ? null : name.substring(0, 1).toLowerCase() + name.substring(1);
    }

    /**
     * 获取属性方法的别名
     *
     * @param method getter/setter方法
     * @return 属性的别名
     */
    @Nullable
    public static String getPropertyAlias(Method method) {
        String name = getPropertyMethodName(method);
        return name == null ? null : name.substring(0, 1).toUpperCase() + name.substring(1);
    }


    /**
     * 获取getter/setter后缀
     *
     * @param method getter/setter方法
     * @return 获取getter/setter后缀
     */
    @Nullable
    private static String getPropertyMethodName(Method method) {
        String methodName = method.getName();
        String name = null;
        if (isGetter(method)) {
            // A getter without the get prefix must start with is, so two characters are removed.
            // The name alone decides, so a no-argument method issue() yields "sue". The length
            // checks in isGetter and isSetter keep the suffix non-empty for the substring calls
            // above.
            name = methodName.startsWith("get") ? methodName.substring(3) : methodName.substring(2);
        }
        if (isSetter(method)) {
            name = methodName.substring(3);
        }
        return name;
    }


    public static boolean isGetter(Method method) {
        // The return type is not checked, so a void getX() or a non-boolean isX() still counts as
        // a getter.
        boolean validDefined = !Modifier.isStatic(method.getModifiers()) && method.getParameters().length == 0;
        boolean getPrefixGetter = method.getName().startsWith("get") && method.getName().length() > 3;
        boolean isPrefixGetter = method.getName().startsWith("is") && method.getName().length() > 2;
        return validDefined && (getPrefixGetter || isPrefixGetter);
    }

    public static boolean isSetter(Method method) {
        boolean validDefined = !Modifier.isStatic(method.getModifiers()) && method.getParameters().length == 1;
        // Exactly one parameter is required; the return type is not checked.
        return validDefined && method.getName().startsWith("set") && method.getName().length() > 3;
    }

    public static boolean isGetterOrSetter(Method method) {
        return isGetter(method) || isSetter(method);
    }

    public String getName() {
        return this.name;
    }

    public String getAlias() {
        return this.alias;
    }

    public List<Method> getGetters() {
        return this.getters;
    }

    public List<Method> getSetters() {
        return this.setters;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }

    public void setGetters(final List<Method> getters) {
        this.getters = getters;
    }

    public void setSetters(final List<Method> setters) {
        this.setters = setters;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof BeanProperty)) return false;
        final BeanProperty other = (BeanProperty) o;
        // Asking the other side lets a subclass that overrides canEqual refuse equality, keeping
        // equals symmetric.
        if (!other.canEqual(this)) return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        final Object this$alias = this.getAlias();
        final Object other$alias = other.getAlias();
        if (this$alias == null ? other$alias != null : !this$alias.equals(other$alias)) return false;
        final Object this$getters = this.getGetters();
        final Object other$getters = other.getGetters();
        // List equality compares the methods in order, so the same accessors added in a different
        // order make the properties unequal.
        if (this$getters == null ? other$getters != null : !this$getters.equals(other$getters)) return false;
        final Object this$setters = this.getSetters();
        final Object other$setters = other.getSetters();
        if (this$setters == null ? other$setters != null : !this$setters.equals(other$setters)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof BeanProperty;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $name = this.getName();
        // Each field is folded in with multiplier 59, and a null field counts as 43. These are the
        // same fields as in equals, so equal properties hash alike.
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $alias = this.getAlias();
        result = result * PRIME + ($alias == null ? 43 : $alias.hashCode());
        final Object $getters = this.getGetters();
        result = result * PRIME + ($getters == null ? 43 : $getters.hashCode());
        final Object $setters = this.getSetters();
        result = result * PRIME + ($setters == null ? 43 : $setters.hashCode());
        return result;
    }


    @Override
    public String toString() {
        return "BeanProperty(name=" + this.getName() + ", alias=" + this.getAlias() + ", getters=" + this.getGetters() + ", setters=" + this.getSetters() + ")";
    }
}
