package com.prilalix.frame.task;

import org.springframework.context.annotation.Configuration;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 任务调度配置
 *
 */
@Configuration
@EnableScheduling
@EnableAsync
@EnableRetry
public class TaskConfiguration {

}
