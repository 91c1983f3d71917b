package com.prilalix.frame;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 测试用的宿主应用：框架经 spring.factories 自动加载，测试包中的实体、Dao 和接口一并被扫描
 */
@SpringBootApplication
public class TestApplication {
}
