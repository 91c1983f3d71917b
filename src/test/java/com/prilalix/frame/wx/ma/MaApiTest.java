/*
 * Tests the mini-program login flow through MockMvc, with the stub at api.weixin.qq.com issuing
 * codes and session keys. A test first asks the stub for a code and its session key.
 * codeToSessionKey then keeps that key in Redis and answers a session token in the x-token header.
 * Login posts rawData, its signature and the profile encrypted with the session key, and the
 * server verifies and decrypts it. Further tests cover phone decryption, data encrypted under a
 * key replaced by a newer login, and which configured app becomes the default service.
 */
package com.prilalix.frame.wx.ma;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.binarywang.wx.miniapp.api.WxMaService;

import com.prilalix.frame.auth.dao.UserRepository;
import com.prilalix.frame.auth.entity.User;
import com.prilalix.frame.auth.enums.Sex;
import com.prilalix.frame.auth.service.UserSdk;
import com.prilalix.frame.redis.service.RedisSdk;
import com.prilalix.frame.wx.WxStub;
import com.prilalix.frame.wx.ma.configuration.MaAutoConfiguration;
import com.prilalix.frame.wx.ma.configuration.MaProperties;
import com.jayway.jsonpath.JsonPath;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest
@AutoConfigureMockMvc
class MaApiTest {
    @Autowired
    private MockMvc mvc;
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private UserSdk userSdk;
    @Autowired
    private RedisSdk redisSdk;

    /**
     * 小程序端 wx.login() 的结果：授权码与（替身告知的）新 sessionKey
     */
    private record Session(String code, String key) {
    }

    /**
     * Asks the stub to issue a code for appid wxstubma with this openId and the unionId
     * "u"+openId. The answer also carries the session_key the stub will give the server for that
     * code, so the test can encrypt and sign as the client would.
     */
    private static Session wxLogin(String openId) {
        String body = WxStub.get("api.weixin.qq.com", "/stub/code?appid=wxstubma&openid=" + openId + "&unionid=u" + openId);
        return new Session(JsonPath.read(body, "$.code"), JsonPath.read(body, "$.session_key"));
    }

    /**
     * 与微信相同：AES-128-CBC/PKCS#7，密钥为 Base64 解码的 sessionKey
     */
    private static String[] encrypt(String sessionKey, String json) throws Exception {
        // Each call uses a fresh random 16-byte IV, returned Base64-encoded next to the Base64
        // ciphertext. The server needs both to decrypt.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The AES key is the session key's Base64-decoded bytes, so the key's length decides the
        // AES key size.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(sessionKey), "AES"), new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        return new String[]{Base64.getEncoder().encodeToString(data), Base64.getEncoder().encodeToString(iv)};
    }

    /**
     * The call must answer ok. The value used later is the x-token response header, the session
     * token that login and tel send back, not the body.
     */
    private String codeToSession(String code) throws Exception {
        return mvc.perform(get("/base/wx/ma/codeToSessionKey").param("code", code)).andExpect(jsonPath("$.code").value("ok"))
                .andReturn().getResponse().getHeader("x-token");
    }

    /**
     * The encrypted JSON repeats rawData's profile and adds openId, unionId and a watermark naming
     * appid wxstubma. With signature null, the valid one is sent: SHA-1 hex of rawData followed by
     * the key. Any other value, such as "bad", is sent as it is.
     */
    private ResultActions login(String session, String openId, String key, String signature) throws Exception {
        String raw = "{\"nickName\":\"小程\",\"gender\":2,\"language\":\"zh_CN\",\"avatarUrl\":\"http://img/ma.png\"}";
        String[] data = encrypt(key, "{\"openId\":\"" + openId + "\",\"nickName\":\"小程\",\"gender\":2,\"language\":\"zh_CN\","
                + "\"avatarUrl\":\"http://img/ma.png\",\"unionId\":\"u" + openId + "\",\"watermark\":{\"timestamp\":1700000000,\"appid\":\"wxstubma\"}}");
        return mvc.perform(post("/base/wx/ma/login").header("x-token", session).param("rawData", raw)
                .param("signature", signature == null ? DigestUtils.sha1Hex(raw + key) : signature)
                .param("encryptedData", data[0]).param("iv", data[1]).param("parentId", userSdk.getAdminUser().getId().toString()));
    }

    @Test
    void codeToSessionKeepsTheSessionKey() throws Exception {
        // "m" plus 32 hex characters gives each test its own openId and so its own user.
        String openId = "m" + UUID.randomUUID().toString().replace("-", "");
        Session session = wxLogin(openId);
        codeToSession(session.code());
        // Redis now holds the stub's session key for this openId under the newSessionKey group.
        assertThat((String) redisSdk.get("WechatMaUserServer:newSessionKey", openId)).isEqualTo(session.key());

        // A code already exchanged answers codeInvalid, while a code the stub never issued answers
        // 500.
        mvc.perform(get("/base/wx/ma/codeToSessionKey").param("code", session.code()))
                .andExpect(jsonPath("$.code").value("sys.wechat.auth.codeInvalid"));
        mvc.perform(get("/base/wx/ma/codeToSessionKey").param("code", "no-such-code")).andExpect(jsonPath("$.code").value("500"));
    }

    @Test
    void loginAndTelDecryptWithTheSessionKey() throws Exception {
        String openId = "m" + UUID.randomUUID().toString().replace("-", "");
        Session session = wxLogin(openId);
        String token = codeToSession(session.code());
        // 没有旧 sessionKey 时新 sessionKey 的错误为准：签名错误，sessionKey 仍可用（下面即用它登录）
        login(token, openId, session.key(), "bad").andExpect(jsonPath("$.code").value("sys.wechat.signatureInvalid"));
        // The failed login leaves no user behind for this openId.
        assertThat(userRepository.getByMaOpenId(openId)).isNull();

        // With the correct signature the login answers ok together with an auth token, which
        // differs from the session token.
        String authToken = JsonPath.read(login(token, openId, session.key(), null).andExpect(jsonPath("$.code").value("ok"))
                .andReturn().getResponse().getContentAsString(), "$.data.token");
        User user = userRepository.getByMaOpenId(openId);
        assertThat(user.getUnionId()).isEqualTo("u" + openId);
        assertThat(user.getNickname()).isEqualTo("小程");
        // Gender 2 in the profile maps to Sex.WOMAN, and the parent is the admin passed as
        // parentId.
        assertThat(user.getSex()).isEqualTo(Sex.WOMAN);
        assertThat(user.getParent().getId()).isEqualTo(userSdk.getAdminUser().getId());

        // The phone data is encrypted with the same session key. The tel endpoint decrypts it,
        // answers maTel and stores the number on the user.
        String[] phone = encrypt(session.key(), "{\"phoneNumber\":\"13987650001\",\"purePhoneNumber\":\"13987650001\",\"countryCode\":\"86\"}");
        mvc.perform(post("/base/wx/ma/tel").header("x-token", authToken).param("encryptedData", phone[0]).param("iv", phone[1]))
                .andExpect(jsonPath("$.data.maTel").value("13987650001"));
        assertThat(userRepository.getByMaOpenId(openId).getTel()).isEqualTo("13987650001");
        // Without an auth token the tel endpoint answers 401.
        mvc.perform(post("/base/wx/ma/tel").param("encryptedData", phone[0]).param("iv", phone[1]))
                .andExpect(jsonPath("$.code").value("401"));
    }

    @Test
    void dataFromTheSessionBeforeANewLoginStillDecrypts() throws Exception {
        String openId = "m" + UUID.randomUUID().toString().replace("-", "");
        Session first = wxLogin(openId);
        codeToSession(first.code());
        // A second wx.login for the same openId makes the second key the new one. The first key is
        // the one used to encrypt below.
        Session second = wxLogin(openId);
        // The session token comes from the second exchange, so it is tied to the newer key.
        String token = codeToSession(second.code());
        // 新旧 sessionKey 都验不过签名：拒绝
        login(token, openId, first.key(), "bad").andExpect(jsonPath("$.code").value("sys.wechat.signatureInvalid"));
        // 旧 sessionKey 加密的数据仍可解密（保留 5 分钟）
        login(token, openId, first.key(), null).andExpect(jsonPath("$.code").value("ok"));
        // The login through the older key created the user.
        assertThat(userRepository.getByMaOpenId(openId)).isNotNull();
    }

    @Test
    void theFirstConfiguredMiniProgramIsTheDefaultService() {
        // Two mini-program configs, wxma1 then wxma2, are built by hand and injected by
        // reflection.
        MaProperties properties = new MaProperties();
        properties.setConfigs(Stream.of("wxma1", "wxma2").map(appId -> {
            MaProperties.Config config = new MaProperties.Config();
            config.setAppId(appId);
            return config;
        }).collect(Collectors.toList()));
        MaAutoConfiguration configuration = new MaAutoConfiguration();
        ReflectionTestUtils.setField(configuration, "properties", properties);
        ReflectionTestUtils.setField(configuration, "redisSdk", redisSdk);
        // 小程序表是静态的：测试期间换成只含这两个小程序，之后复原
        Map<String, WxMaService> services = (Map<String, WxMaService>) ReflectionTestUtils.getField(MaAutoConfiguration.class, "maServices");
        // This copy keeps the running application's services so the finally block can restore them
        // after the test.
        Map<String, WxMaService> started = new LinkedHashMap<>(services);
        services.clear();
        try {
            // init fills the shared static map, and defaultWxMaService must answer wxma1, the
            // first configured app.
            configuration.init();
            assertThat(configuration.defaultWxMaService().getWxMaConfig().getAppid()).isEqualTo("wxma1");
        } finally {
            services.clear();
            services.putAll(started);
        }
    }
}
