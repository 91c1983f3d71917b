/*
 * Starts the example host as a Spring Boot application, handing the command-line arguments
 * straight to SpringApplication.run.
 */
package com.prilalix.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例宿主应用：框架经 META-INF/spring.factories 中的 FrameAutoConfiguration 加载
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
