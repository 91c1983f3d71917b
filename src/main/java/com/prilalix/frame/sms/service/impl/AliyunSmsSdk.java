/*
 * Sends SMS through the Alibaba Cloud SendSms API. The constructor builds one client from the
 * bound key pair. Both send overloads end in the four-argument one, which normalises the phone
 * list, builds a POST request and turns SDK client errors into FrameException.
 */
package com.prilalix.frame.sms.service.impl;

import com.aliyuncs.CommonRequest;
import com.aliyuncs.CommonResponse;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.profile.DefaultProfile;
import com.prilalix.frame.core.exception.FrameException;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.core.utils.JsonUtils;
import com.prilalix.frame.core.utils.StringUtils;
import com.prilalix.frame.sms.configuration.AliyunSmsProperties;
import com.prilalix.frame.sms.service.SmsSdk;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(name = "frame.sms.aliyun.access-key-id")
public class AliyunSmsSdk implements SmsSdk {
    private AliyunSmsProperties properties;
    private IAcsClient client;

    public AliyunSmsSdk(AliyunSmsProperties properties) {
        this.properties = properties;
        // The client is created once here and reused by every send call.
        this.client = new DefaultAcsClient(DefaultProfile.getProfile(
                "default", properties.getAccessKeyId(), properties.getAccessSecret()));
    }

    @Override
    public void send(String sign, String template, String phones, Map<String, String> params) {
        // A null phone list sends nothing and raises no error.
        if (phones == null) return;
        // Line breaks become commas: "138\r\n139" becomes "138,139", and "a\n\nb" becomes "a,,b",
        // then "a,b".
        phones = phones.replace("\r", "").replace("\n", ",").replace(",,", ",");
        // Input such as "\r" or only spaces ends up blank and sends nothing.
        if (StringUtils.isBlank(phones)) return;
        CommonRequest request = new CommonRequest();
        request.setMethod(MethodType.POST);
        request.setDomain("dysmsapi.aliyuncs.com");
        request.setVersion("2017-05-25");
        request.setAction("SendSms");
        request.putQueryParameter("RegionId", "default");
        request.putQueryParameter("PhoneNumbers", phones);
        request.putQueryParameter("SignName", sign);
        request.putQueryParameter("TemplateCode", template);
        // The params map is serialised to JSON to fill the template's placeholders.
        request.putQueryParameter("TemplateParam", JsonUtils.toJson(params));
        try {
            CommonResponse commonResponse = client.getCommonResponse(request);
            JsonNode node = JsonUtils.parseAsNode(commonResponse.getData());
            // The response body is parsed, and its Code text is handed to Bizs.assertEquals with
            // "OK"; the same text is passed as the third argument too.
            Bizs.assertEquals("OK", node.get("Code").asText(), node.get("Code").asText());
        } catch (ClientException e) {
            // Only ClientException is wrapped here; the message reads "failed to send SMS"
            // followed by the SDK's text.
            throw FrameException.of("发送短信失败:" + e.getMessage(), e);
        }
    }

    @Override
    public void send(String template, String phones, Map<String, String> params) {
        // Uses the configured defaultSign as the sign name.
        send(properties.getDefaultSign(), template, phones, params);
    }
}
