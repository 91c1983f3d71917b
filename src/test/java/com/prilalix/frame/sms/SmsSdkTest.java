/*
 * Sends SMS through SmsSdk to a stub service that appends each received request as one JSON line
 * to stubs/.run/sms.jsonl. Each test instance picks a random template code, and received() keeps
 * only lines with that template_code, so lines from other tests are ignored. The tests check
 * default and explicit sign names, splitting of the phone list and unchanged template parameters.
 * They also check that error codes are thrown as BizException, that blank phone input sends
 * nothing, that a wrong secret fails with FrameException, and that post sends without throwing.
 */
package com.prilalix.frame.sms;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.prilalix.frame.core.exception.BizException;
import com.prilalix.frame.core.exception.FrameException;
import com.prilalix.frame.core.utils.JsonUtils;
import com.prilalix.frame.sms.configuration.AliyunSmsProperties;
import com.prilalix.frame.sms.service.SmsSdk;
import com.prilalix.frame.sms.service.impl.AliyunSmsSdk;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class SmsSdkTest {
    /** 替身收到的短信，每行一条（Maven 在项目根目录运行测试） */
    private static final Path SMS_LOG = Path.of("stubs/.run/sms.jsonl");

    @Autowired
    private SmsSdk smsSdk;

    /** 每个测试用唯一的模板号，只看本测试发出的短信 */
    private final String template = "SMS_" + UUID.randomUUID().toString().substring(0, 8);

    private List<JsonNode> received() throws Exception {
        // Before any SMS has been received the file may not exist, which counts as no messages.
        if (!Files.exists(SMS_LOG)) {
            return List.of();
        }
        return Files.readAllLines(SMS_LOG).stream().map(JsonUtils::parseAsNode)
                .filter(it -> template.equals(it.get("template_code").asText())).collect(Collectors.toList());
    }

    @Test
    void sendWithDefaultSignAndWithSign() throws Exception {
        // Phones separated by CRLF must arrive as two entries, and the parameter value with a
        // space, &, + and = must arrive unchanged.
        smsSdk.send(template, "13800138000\r\n13800138001", Map.of("code", "1234 &+="));
        // The four-argument form takes the sign name first.
        smsSdk.send("其他签名", template, "13800138002,13800138003", Map.of("code", "5678"));

        List<JsonNode> sms = received();
        // Lines are expected in send order, so index 0 is the first call.
        assertThat(sms).hasSize(2);
        assertThat(sms.get(0).get("sign_name").asText()).isEqualTo("测试签名");
        assertThat(sms.get(0).get("phones").toString()).isEqualTo("[\"13800138000\",\"13800138001\"]");
        // template_param is itself a JSON string, so it is parsed a second time.
        assertThat(JsonUtils.parseAsNode(sms.get(0).get("template_param").asText()).get("code").asText())
                .isEqualTo("1234 &+=");
        assertThat(sms.get(1).get("sign_name").asText()).isEqualTo("其他签名");
        assertThat(sms.get(1).get("phones").toString()).isEqualTo("[\"13800138002\",\"13800138003\"]");
    }

    @Test
    void errorCodeFailsAndBlankPhonesSendNothing() throws Exception {
        // The service rejects 12345, and its error code becomes the BizException code.
        assertThatThrownBy(() -> smsSdk.send(template, "12345", Map.of()))
                .isInstanceOfSatisfying(BizException.class,
                        e -> assertThat(e.getCode()).isEqualTo("isv.MOBILE_NUMBER_ILLEGAL"));
        // Null and whitespace-only phone strings return without sending, so nothing is logged for
        // this template.
        smsSdk.send(template, null, Map.of());
        smsSdk.send(template, " \r", Map.of());
        assertThat(received()).isEmpty();

        // 密钥错误时服务端答 4xx，SDK 的 ClientException 转为 FrameException
        AliyunSmsProperties wrong = new AliyunSmsProperties();
        wrong.setAccessKeyId("stub-key-id");
        wrong.setAccessSecret("wrong");
        // A directly built AliyunSmsSdk uses only these properties, so the wrong secret makes the
        // signature check fail.
        assertThatThrownBy(() -> new AliyunSmsSdk(wrong).send(template, "13800138000", Map.of()))
                .isInstanceOf(FrameException.class).hasMessageContaining("SignatureDoesNotMatch");
    }

    @Test
    void postSendsAsynchronously() throws Exception {
        // 异步发送：服务端的错误码不抛给调用方
        smsSdk.post(template, "12345", Map.of());
        // Only this call should produce a line; the post with 12345 produces none, which is why
        // the count is exactly one.
        smsSdk.post("其他签名", template, "13800138004", Map.of("code", "9"));
        // Polls up to 50 times with 100 ms pauses, about five seconds, and stops as soon as a line
        // appears.
        for (int i = 0; i < 50 && received().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertThat(received()).hasSize(1);
        assertThat(received().get(0).get("sign_name").asText()).isEqualTo("其他签名");
    }
}
