/*
 * Entity with nullable wrapper fields, so update tests can tell a skipped null from a copied one;
 * its id comes from PeriodEntity.
 */
package com.prilalix.frame.jpa;

import com.prilalix.frame.auth.enums.Sex;
import com.prilalix.frame.jpa.entity.PeriodEntity;

import javax.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

/**
 * 测试实体：自增主键、创建/更新时间、按值保存的枚举(性别)
 */
@Entity
@Getter
@Setter
public class TestItem extends PeriodEntity {
    private String name;
    private Integer amount;
    private Sex sex;
}
