/*
 * Gives GenerateAdminApiTest an entity whose generated code must import java.util.Set and
 * java.time.LocalDate; days starts as an empty HashSet rather than null.
 */
package com.prilalix.frame.generate;

import com.prilalix.frame.jpa.entity.PeriodEntity;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

/**
 * 代码生成测试实体：包装类型属性、基本类型元素的集合属性
 */
@Entity
@Getter
@Setter
public class GenerateTagged extends PeriodEntity {
    private Boolean enabled;
    @ElementCollection
    private Set<LocalDate> days = new HashSet<>();
}
