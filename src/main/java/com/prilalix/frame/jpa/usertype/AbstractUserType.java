/*
 * Supplies the fixed parts of a Hibernate UserType for values stored in one VARCHAR column,
 * leaving reading, writing and the returned class to subclasses.
 */
package com.prilalix.frame.jpa.usertype;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.hibernate.usertype.UserType;

/**
 * 说明：以文本列保存的属性类型映射基类，子类实现读写和返回类型
 */
public abstract class AbstractUserType implements UserType {

    @Override
    public int[] sqlTypes() {
        return new int[]{Types.VARCHAR};
    }

    @Override
    public boolean equals(Object x, Object y) {
        return Objects.equals(x, y);
    }

    @Override
    public int hashCode(Object x) {
        return Objects.hashCode(x);
    }

    @Override
    public Object deepCopy(Object value) {
        // Returning the same instance fits isMutable returning false: values are treated as
        // immutable, so no separate copy is kept for dirty checking.
        return value;
    }

    @Override
    public boolean isMutable() {
        return false;
    }

    @Override
    public Serializable disassemble(Object value) {
        return (Serializable) value;
    }

    @Override
    public Object assemble(Serializable cached, Object owner) {
        return cached;
    }

    @Override
    public Object replace(Object original, Object target, Object owner) {
        // On merge, the incoming value is used as it is.
        return original;
    }
}
