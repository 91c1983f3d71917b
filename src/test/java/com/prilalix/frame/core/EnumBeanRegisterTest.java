package com.prilalix.frame.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.prilalix.frame.core.configuration.EnumBeanRegister;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

class EnumBeanRegisterTest {
    enum Power {
        VIEW {
            @Override
            public String toString() {
                return "查看";
            }
        },
        EDIT
    }

    @Test
    void eachConstantIsABeanNamedEnumDotConstant() {
        try (GenericApplicationContext context = new GenericApplicationContext()) {
            context.addBeanFactoryPostProcessor(new EnumBeanRegister<>(Power.class));
            context.refresh();
            // VIEW 有自己的类体
            assertThat(context.getBean("Power.VIEW")).isSameAs(Power.VIEW);
            assertThat(context.getBean("Power.EDIT")).isSameAs(Power.EDIT);
        }
    }
}
