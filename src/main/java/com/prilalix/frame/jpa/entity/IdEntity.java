/*
 * Base type for JPA entities whose identity is an abstract ID accessor pair. Equality, hash code
 * and toString all go through getId, so subclasses only provide the id. The select methods build a
 * copy whose wrapper-typed properties are first cleared to null and then filled from the named
 * properties of this entity. A self-referencing transient field blocks direct JSON serialization
 * until a caller clears it.
 */
package com.prilalix.frame.jpa.entity;

import com.prilalix.frame.core.exception.FrameException;
import com.prilalix.frame.core.utils.BeanPropertyUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * jpa实体基类
 */
@MappedSuperclass
@DynamicInsert
@DynamicUpdate
public abstract class IdEntity<ID extends Serializable> implements Serializable {

    private static final long serialVersionUID = 5238741256954411236L;

    /**
     * 获取当前实体的ID值
     */
    public abstract ID getId();

    /**
     * 设置当前实体的ID值
     */
    public abstract void setId(ID id);

    /**
     * @Description:按照properties定义的属性名集合生成一个同类型对象
     * @Param properties 属性之间用半角逗号分割
     * @Return: R
     */
    @SuppressWarnings("unchecked")
    public <R extends IdEntity<ID>> R select(String properties) {
        try {
            // Creates the same runtime class as this entity, so that class needs an accessible
            // no-argument constructor.
            R vo = (R) getClass().newInstance();
            selectTo(vo, properties);
            return vo;
        } catch (ReflectiveOperationException e) {
            throw FrameException.of("复制属性失败:" + e.getMessage(), e);
        }
    }

    /**
     * @Description:按照properties的定义复制给vo，复制之前总是先设置vo的属性为NULL
     * @Param vo
     * @Param properties 属性之间用半角逗号分割
     * @Return: void
     */
    public void selectTo(Object vo, String properties) {
        final var voProperties = BeanPropertyUtils.getNameProperties(vo.getClass());
        //先设置为null,只针对包装类
        voProperties.values().stream()
                .flatMap(i -> i.getSetters().stream())
                .filter(i -> !i.getParameterTypes()[0].isPrimitive())
                .forEach(i -> BeanPropertyUtils.invoke(i, vo, (Object) null));

        BeanPropertyUtils.copyProperties(this, vo, properties);
    }

    /**
     * @Description:创建vo类型的对象，并按照properties的定义复制属性，复制之前总是先设置其属性为NULL
     * @Param vo 目标类型
     * @Param properties 属性之间用半角逗号分割
     * @Return: R
     */
    public <R> R selectAs(Class<R> vo, String properties) {
        try {
            R r = vo.newInstance();
            selectTo(r, properties);
            return r;
        } catch (ReflectiveOperationException e) {
            throw FrameException.of("复制属性失败:" + e.getMessage(), e);
        }
    }

    @Override
    public int hashCode() {
        // An entity without an id hashes to 0, so all unsaved entities share one bucket.
        return getId() == null ? 0 : getId().hashCode();
    }

    @Override
    public boolean equals(Object vo) {
        // Only ids are compared: entities of different subclasses with equal ids are equal, and
        // two entities whose ids are both null are equal too.
        return vo instanceof IdEntity
                && Objects.equals(getId(), ((IdEntity<?>) vo).getId());
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "#" + getId();
    }

    /*
        自引用字段，阻止实体直接序列化为json；
        @Transient使其不成为建表字段
     */

    @Transient
    @ApiModelProperty(hidden = true)
    @JsonProperty("实体不允许直接传递到前端，如果确定要继续，可调用entity.setOpenRestrictionToJson(null)")
    private Object openRestrictionToJson = this;

    /**
     * The getter returns the entity itself by default, so Jackson meets a self-reference and
     * fails. The property's JSON name is the warning text, so that text shows up in the error.
     */
    public Object getOpenRestrictionToJson() {
        return openRestrictionToJson;
    }

    /**
     * Passing null lets serialization go ahead, and the warning-named property is written as null.
     */
    @JsonProperty("实体不允许直接传递到前端，如果确定要继续，可调用entity.setOpenRestrictionToJson(null)")
    public void setOpenRestrictionToJson(final Object openRestrictionToJson) {
        this.openRestrictionToJson = openRestrictionToJson;
    }
}
