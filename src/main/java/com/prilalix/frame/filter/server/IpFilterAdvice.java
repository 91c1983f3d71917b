/*
 * Because @ModelAttribute methods run ahead of each handler in this advice's scope, every request
 * passes its client IP to the IP rate filter, whose exception stops the request.
 */
package com.prilalix.frame.filter.server;

import com.prilalix.frame.core.utils.IpUtils;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ModelAttribute;

@ControllerAdvice
public class IpFilterAdvice {

    @Resource
    private IpFilterServer ipFilterServer;

    @ModelAttribute
    public void filterIp(HttpServletRequest request) {
        String ip = IpUtils.getIp(request);
        ipFilterServer.filter(ip);
    }
}
