package com.prilalix.frame.jpa;

import com.prilalix.frame.jpa.dto.IEnum;
import com.prilalix.frame.jpa.entity.PeriodEntity;

import javax.persistence.Converter;
import javax.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

/**
 * 测试实体：自增主键、创建/更新时间、按值保存的枚举
 */
@Entity
@Getter
@Setter
public class TestItem extends PeriodEntity {
    private String name;
    private Integer amount;
    private Level level;

    public enum Level implements IEnum {
        LOW("低", "L"), HIGH("高", "H");

        private final String text;
        private final String value;

        Level(String text, String value) {
            this.text = text;
            this.value = value;
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    @Converter(autoApply = true)
    public static class LevelConverter extends IEnum.InnerConverter<Level> {
    }
}
