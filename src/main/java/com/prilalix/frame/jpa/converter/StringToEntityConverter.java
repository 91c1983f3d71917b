/*
 * Spring Converter that turns a request string into the entity it identifies. It parses the string
 * into the entity's key type, then loads the entity through DaoUtils, and fails through Bizs when
 * no row exists.
 */
package com.prilalix.frame.jpa.converter;

import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.core.utils.ConvertUtils;
import com.prilalix.frame.jpa.entity.IdEntity;
import com.prilalix.frame.jpa.utils.DaoUtils;

import java.io.Serializable;

import org.springframework.core.convert.converter.Converter;

/**
 * 自定义Spring类型转换器，将字符串形式的主键转换为对应实体
 */
public class StringToEntityConverter<T extends IdEntity<ID>, ID extends Serializable> implements Converter<String, T> {

    private final Class<T> toClass;
    private final Class<ID> idClass;

    /**
     * Resolves the key class once here, so each conversion only parses and loads.
     */
    public StringToEntityConverter(Class<T> toClass) {
        this.toClass = toClass;
        idClass = DaoUtils.getIdClass(toClass);
    }

    @Override
    public T convert(String source) {
        if (source == null) {
            return null;
        }
        // For example, with entity User and source "5", the key is 5 and the lookup is
        // DaoUtils.getEntity(User, 5).
        ID id = ConvertUtils.convert(source, idClass);
        T entity = DaoUtils.getEntity(toClass, id);
        // A missing entity raises the "sys.entity.notExists" business error with the argument
        // "User#5".
        Bizs.assertNotNull(entity, "sys.entity.notExists", String.format("%s#%s", toClass.getSimpleName(), id));
        return entity;
    }
}
