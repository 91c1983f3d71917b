/*
 * Runs once shortly after startup to set up the declared template messages. It first rejects
 * duplicate codes, then passes each MpTemplateInfo to MpTemplateSdk.initMpTemplate.
 */
package com.prilalix.frame.wx.mp.configuration;

import com.prilalix.frame.wx.mp.dto.MpTemplateInfo;
import com.prilalix.frame.wx.mp.service.MpTemplateSdk;

import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration()
public class MpInitTask {

    private static final Logger log = LoggerFactory.getLogger(MpInitTask.class);

    @Autowired
    private MpTemplateSdk mpTemplateSdk;

    /**
     * The first run comes after one second. A fixed delay of Integer.MAX_VALUE milliseconds, about
     * 24.8 days, keeps it from repeating in practice.
     */
    @Async
    @Scheduled(initialDelay = 1000, fixedDelay = Integer.MAX_VALUE)
    public void initTemplates() {
        log.info("初始化公众号模板消息");

        // 校验配置 Code的唯一性
        mpTemplateSdk.getMpTemplateInfoList()
                .stream()
                .collect(Collectors.groupingBy(MpTemplateInfo::getCode))
                .entrySet()
                .stream()
                .filter(i -> i.getValue().size() > 1)
                .findAny()
                .ifPresent(i -> {
                    // Two infos sharing code A produce a message naming 2 and A. Throwing here
                    // stops the task before any template is initialised.
                    throw new IllegalStateException(String.format("定义了%s个相同的公众号模板code:%s", i.getValue().size(), i.getKey()));
                });

        mpTemplateSdk.getMpTemplateInfoList()
                .forEach(i -> mpTemplateSdk.initMpTemplate(i));
    }
}
