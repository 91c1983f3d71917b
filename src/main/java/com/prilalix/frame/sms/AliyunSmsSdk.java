/*
 * Sends template SMS through the Alibaba Cloud SendSms API. The constructor builds one client from
 * the configured key pair; the four-argument send normalises the phone list, posts the request,
 * and checks the response code; the three-argument send supplies the default sign from properties.
 */
package com.prilalix.frame.sms;

import com.aliyuncs.CommonRequest;
import com.aliyuncs.CommonResponse;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.profile.DefaultProfile;
import com.prilalix.frame.core.FrameException;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.core.utils.JsonUtils;
import com.prilalix.frame.core.utils.StringUtils;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class AliyunSmsSdk implements SmsSdk {
    private AliyunSmsProperties properties;
    private IAcsClient client;

    public AliyunSmsSdk(AliyunSmsProperties properties) {
        this.properties = properties;
        client = new DefaultAcsClient(DefaultProfile.getProfile("default",
                properties.getAccessKeyId(),
                properties.getAccessSecret()));
    }

    @Override
    public void send(String sign, String template, String phones, Map<String, String> params) {
        if (phones == null) {
            return;
        }
        // Line breaks become commas; for example "a\r\nb\n\nc" turns into "a\nb\n\nc", then
        // "a,b,,c", then "a,b,c".
        phones = phones.replace("\r", "").replace("\n", ",").replace(",,", ",");
        // Null or whitespace-only input sends nothing and raises no error.
        if (StringUtils.isBlank(phones)) {
            return;
        }
        CommonRequest request = new CommonRequest();
        request.setMethod(MethodType.POST);
        request.setDomain("dysmsapi.aliyuncs.com");
        request.setVersion("2017-05-25");
        request.setAction("SendSms");
        request.putQueryParameter("RegionId", "default");
        request.putQueryParameter("PhoneNumbers", phones);
        request.putQueryParameter("SignName", sign);
        request.putQueryParameter("TemplateCode", template);
        // All template parameters travel as one JSON object string.
        request.putQueryParameter("TemplateParam", JsonUtils.toJson(params));

        try {
            CommonResponse commonResponse = client.getCommonResponse(request);
            JsonNode node = JsonUtils.parseAsNode(commonResponse.getData());
            // Any Code other than OK fails through Bizs.assertEquals, with that code passed as the
            // message argument; client and network errors are wrapped in FrameException below.
            Bizs.assertEquals("OK", node.get("Code").asText(), node.get("Code").asText());
        } catch (ClientException e) {
            throw FrameException.of("发送短信失败:" + e.getMessage(), e);
        }
    }

    @Override
    public void send(String template, String phones, Map<String, String> params) {
        // The sign comes from frame.sms.aliyun.defaultSign, which is empty when unset.
        send(properties.getDefaultSign(), template, phones, params);
    }
}
