/*
 * Seeds default roles and then default users after the scheduler starts: initialDelay waits 1000
 * ms, and a fixedDelay of Integer.MAX_VALUE ms (about 24.8 days) means a repeat only follows that
 * long after a run ends. @Async runs the work off the scheduler thread.
 */
package com.prilalix.frame.auth.confiuration;

import com.prilalix.frame.auth.service.RoleSdk;
import com.prilalix.frame.auth.service.UserSdk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
public class AuthInitTask {

    private static final Logger log = LoggerFactory.getLogger(AuthInitTask.class);
    @Autowired
    private UserSdk userSdk;
    @Autowired
    private RoleSdk roleSdk;


    @Async
    @Scheduled(initialDelay = 1000, fixedDelay = Integer.MAX_VALUE)
    public void initRole() {
        log.info("初始化默认角色");
        roleSdk.initialize();
        log.info("初始化默认用户");
        userSdk.initialize();
    }
}
