/*
 * Tests the official-account (mp) endpoints and its callback handler through MockMvc, with the
 * stub at api.weixin.qq.com answering remote calls. Users are registered on the stub through code,
 * which can mark them subscribed and give them a nickname, sex or unionid. Callbacks are signed
 * the way the server checks them and posted as XML, each with a new CreateTime. The tests cover
 * OAuth login, QR codes and menus, template messages sent through the queue, template
 * registration, callback signatures, subscribe events and keyword replies.
 */
package com.prilalix.frame.wx.mp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.prilalix.frame.auth.dao.UserRepository;
import com.prilalix.frame.auth.entity.User;
import com.prilalix.frame.auth.enums.Sex;
import com.prilalix.frame.auth.service.UserSdk;
import com.prilalix.frame.core.exception.FrameException;
import com.prilalix.frame.redis.service.RedisSdk;
import com.prilalix.frame.wx.WxStub;
import com.prilalix.frame.wx.mp.configuration.MpInitTask;
import com.prilalix.frame.wx.mp.dao.MpReplyRepository;
import com.prilalix.frame.wx.mp.dao.MpTemplateRepository;
import com.prilalix.frame.wx.mp.dto.MpTemplateInfo;
import com.prilalix.frame.wx.mp.entity.MpReply;
import com.prilalix.frame.wx.mp.entity.MpTemplate;
import com.prilalix.frame.wx.mp.enums.MpReplyMessageType;
import com.prilalix.frame.wx.mp.enums.MpReplyType;
import com.prilalix.frame.wx.mp.service.MpTemplateSdk;
import com.jayway.jsonpath.JsonPath;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest
@AutoConfigureMockMvc
class MpApiTest {
    private static final String APP_ID = "wxstubmp";
    /**
     * Starts at the current milliseconds and is incremented for every callback CreateTime and
     * MsgId. No two messages in a run therefore share these values.
     */
    private static final AtomicLong CREATE_TIME = new AtomicLong(System.currentTimeMillis());

    /**
     * 启动时由 MpInitTask 登记的模板消息
     */
    @Component
    static class PaidTemplate implements MpTemplateInfo {
        /**
         * This component is a template registered on start-up. Its code TEST_PAID is what
         * registeredTemplate waits for.
         */
        @Override
        public String getText() {
            return "订单支付";
        }

        @Override
        public String getCode() {
            return "TEST_PAID";
        }

        @Override
        public String getWxCode() {
            // The stub answers the title "模板TM00015" for this id when the template is completed.
            return "TM00015";
        }

        @Override
        public String getArgs() {
            // Only the two caller variables are declared here. Registration appends two more, as
            // the test below asserts.
            return "name,amount";
        }
    }

    @Autowired
    private MockMvc mvc;
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private UserSdk userSdk;
    @Autowired
    private RedisSdk redisSdk;
    @Autowired
    private MpReplyRepository replyRepository;
    @Autowired
    private MpTemplateRepository templateRepository;
    @Autowired
    private MpTemplateSdk templateSdk;
    /**
     * This is the same bean instance the application registered, so postTemplateMsg finds its
     * stored template.
     */
    @Autowired
    private PaidTemplate paidTemplate;

    private static String openId() {
        return "o" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 在替身上登记一个用户（subscribe=1 为已关注），返回发给它的授权码
     */
    private static String code(String openId, String more) {
        // The more argument is appended as given, so it must be empty or start with "&".
        return WxStub.code(APP_ID, "openid=" + openId + more);
    }

    /**
     * Chinese nicknames are URL-encoded as UTF-8 before going into the stub's query string.
     */
    private static String nick(String nickname) {
        return "&nickname=" + URLEncoder.encode(nickname, StandardCharsets.UTF_8);
    }

    private static String data(ResultActions actions) throws Exception {
        return JsonPath.read(actions.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8), "$.data");
    }

    private String adminId() {
        return userSdk.getAdminUser().getId().toString();
    }

    /**
     * Sorts the three strings, joins them and hashes the result with SHA-1 hex. For ("1700000000",
     * "n1") the order is "1700000000", "n1", "stub-mp-token", because digits sort before letters.
     * "stub-mp-token" must match the token the server checks with.
     */
    private static String sign(String timestamp, String nonce) {
        return DigestUtils.sha1Hex(Stream.of("stub-mp-token", timestamp, nonce).sorted().collect(Collectors.joining()));
    }

    /**
     * Wraps the body in the XML envelope with this openId as sender. The timestamp and nonce are
     * fixed at "1700000000" and "n1", so only sign("1700000000", "n1") passes the check.
     */
    private ResultActions callback(String signature, String openId, String body) throws Exception {
        String xml = "<xml><ToUserName>gh_test</ToUserName><FromUserName>" + openId + "</FromUserName><CreateTime>"
                + CREATE_TIME.incrementAndGet() + "</CreateTime>" + body + "</xml>";
        return mvc.perform(post("/callback/wechat/mp").param("signature", signature).param("timestamp", "1700000000")
                .param("nonce", "n1").contentType(MediaType.TEXT_XML).content(xml));
    }

    private ResultActions callback(String openId, String body) throws Exception {
        return callback(sign("1700000000", "n1"), openId, body);
    }

    @Test
    void appIdCodeUrlAndJsapiSignature() throws Exception {
        assertThat(data(mvc.perform(get("/base/wechat/mp/appId")))).isEqualTo(APP_ID);
        // needUserInfo=true asks for scope snsapi_userinfo, and false asks for snsapi_base.
        assertThat(data(mvc.perform(get("/base/wechat/mp/codeUrl").param("redirectUri", "http://h/cb").param("needUserInfo", "true"))))
                .startsWith("https://open.weixin.qq.com/connect/oauth2/authorize?appid=wxstubmp&redirect_uri=http%3A%2F%2Fh%2Fcb")
                .contains("scope=snsapi_userinfo");
        assertThat(data(mvc.perform(get("/base/wechat/mp/codeUrl").param("redirectUri", "http://h/cb").param("needUserInfo", "false"))))
                .contains("scope=snsapi_base");

        String body = mvc.perform(get("/base/wechat/mp/jsapiSignature").param("url", "http://h/page"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // The signature call leaves the jsapi ticket cached in Redis, and it is read back here to
        // rebuild the signature.
        String ticket = redisSdk.get("wxmp_config_storage", "ticket:wxstubmp:jsapi");
        // The keys are joined in the fixed order jsapi_ticket, noncestr, timestamp, url. The SHA-1
        // of that string must equal the answered signature.
        String plain = "jsapi_ticket=" + ticket + "&noncestr=" + JsonPath.read(body, "$.data.nonceStr")
                + "&timestamp=" + JsonPath.read(body, "$.data.timestamp") + "&url=http://h/page";
        assertThat((String) JsonPath.read(body, "$.data.signature")).isEqualTo(DigestUtils.sha1Hex(plain));
    }

    @Test
    void loginCreatesOrFindsTheUserOfTheOpenId() throws Exception {
        String openId = openId();
        // The stub registers a user with unionid, snsapi_userinfo scope, sex=2 and nickname 小红.
        // Login then creates the user from these fields.
        String code = code(openId, "&unionid=u" + openId + "&scope=snsapi_userinfo&sex=2&headimgurl=http://img/a.png" + nick("小红"));
        String token = JsonPath.read(mvc.perform(get("/base/wechat/mp/login").param("code", code).param("parentId", adminId()))
                .andExpect(jsonPath("$.code").value("ok")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8), "$.data.token");
        User user = userRepository.getByOpenId(openId);
        assertThat(user.getUnionId()).isEqualTo("u" + openId);
        assertThat(user.getNickname()).isEqualTo("小红");
        // sex=2 maps to Sex.WOMAN.
        assertThat(user.getSex()).isEqualTo(Sex.WOMAN);
        assertThat(user.getParent().getId().toString()).isEqualTo(adminId());

        // 同一 openid 静默授权：找到同一用户
        mvc.perform(get("/base/wechat/mp/login").param("code", code(openId, "")))
                .andExpect(jsonPath("$.data.id").value(user.getId().toString()));
        // 用过的授权码：已登录者直接返回当前用户，未登录者失败
        mvc.perform(get("/base/wechat/mp/login").param("code", code).header("x-token", token))
                .andExpect(jsonPath("$.data.id").value(user.getId().toString()));
        // The used code without a token answers 500, while a code the stub never issued answers
        // codeInvalid below.
        mvc.perform(get("/base/wechat/mp/login").param("code", code)).andExpect(jsonPath("$.code").value("500"));
        mvc.perform(get("/base/wechat/mp/login").param("code", "no-such-code"))
                .andExpect(jsonPath("$.code").value("sys.wechat.auth.codeInvalid"));
        // A parentId with no matching user is refused with parentIdInvalid.
        mvc.perform(get("/base/wechat/mp/login").param("code", code(openId(), "")).param("parentId", "987654321"))
                .andExpect(jsonPath("$.code").value("sys.user.parentIdInvalid"));

        // myQrCode needs a logged-in user and answers 401 without a token.
        assertThat(data(mvc.perform(get("/base/wechat/mp/myQrCode").header("x-token", token)))).startsWith("http://weixin.qq.com/q/");
        mvc.perform(get("/base/wechat/mp/myQrCode")).andExpect(jsonPath("$.code").value("401"));
    }

    @Test
    void adminMakesQrCodesAndMenus() throws Exception {
        // A permanent code by scene and a temporary one with a 600 s lifetime both answer a QR
        // url.
        assertThat(data(mvc.perform(post("/admin/wechat/mp/qr/scene1")))).startsWith("http://weixin.qq.com/q/");
        assertThat(data(mvc.perform(post("/admin/wechat/mp/tempQr/scene1").param("expireSeconds", "600")))).startsWith("http://weixin.qq.com/q/");

        String menu = "{\"button\":[{\"type\":\"click\",\"name\":\"今日\",\"key\":\"K1\"},"
                + "{\"name\":\"更多\",\"sub_button\":[{\"type\":\"view\",\"name\":\"官网\",\"url\":\"http://h/\"}]}]}";
        mvc.perform(post("/admin/wechat/mp/menu").param("json", menu)).andExpect(jsonPath("$.code").value("ok"));
        // The menu is kept as the exact JSON string so it can be compared after the rejected
        // update.
        String got = data(mvc.perform(get("/admin/wechat/mp/menu")));
        assertThat((List<String>) JsonPath.read(got, "$.menu.button[*].name")).containsExactly("今日", "更多");
        assertThat((String) JsonPath.read(got, "$.menu.button[1].sub_button[0].url")).isEqualTo("http://h/");
        // 微信拒绝的菜单（click 缺 key）不替换原菜单
        mvc.perform(post("/admin/wechat/mp/menu").param("json", "{\"button\":[{\"type\":\"click\",\"name\":\"无键\"}]}"))
                .andExpect(jsonPath("$.code").value("500"));
        // The menu read after the 500 is identical to the one read before.
        assertThat(data(mvc.perform(get("/admin/wechat/mp/menu")))).isEqualTo(got);
    }

    /**
     * Polls for the enabled TEST_PAID template, at most 100 tries of 100 ms (about 10 s), and
     * answers null if it never appears.
     */
    private MpTemplate registeredTemplate() throws InterruptedException {
        for (int i = 0; i < 100 && templateRepository.getFirstByCodeAndIsDisableFalse("TEST_PAID") == null; i++) {
            Thread.sleep(100);
        }
        return templateRepository.getFirstByCodeAndIsDisableFalse("TEST_PAID");
    }

    @Test
    void templateMessagesGoThroughTheQueueToTheAccount() throws Exception {
        MpTemplate template = registeredTemplate();
        // Registration stored the declared "name,amount" plus the two built-in variables.
        assertThat(template.getArgs()).isEqualTo("name,amount,访问域名,当前时间");
        // Placeholders in braces are filled from the variables when a message is sent.
        template.setFirst("{name}您好");
        template.setKeyword1("{amount}元");
        template.setUrl("{访问域名}/order");
        templateRepository.save(template);
        // completeTemplate fetches the remote template for this record, answering its wxId and a
        // title from the stub.
        String body = mvc.perform(get("/admin/wechat/mp/completeTemplate/" + template.getId())).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        String wxId = JsonPath.read(body, "$.data.wxId");
        assertThat((String) JsonPath.read(body, "$.data.wxTitle")).isEqualTo("模板TM00015");

        String openId = openId();
        // subscribe=1 registers this openId as a follower, so the remote side accepts messages to
        // it.
        code(openId, "&subscribe=1");
        // postTemplateMsg only queues the message. The loop below polls the stub, at most 100
        // tries of 100 ms, until one message to this openId is recorded.
        templateSdk.postTemplateMsg(paidTemplate, openId, Map.of("name", "张三", "amount", 12));
        List<Object> sent = List.of();
        for (int i = 0; i < 100 && sent.isEmpty(); i++) {
            Thread.sleep(100);
            sent = JsonPath.read(WxStub.get("api.weixin.qq.com", "/stub/sent?appid=wxstubmp&touser=" + openId), "$.messages");
        }
        assertThat(sent).hasSize(1);
        assertThat((String) JsonPath.read(sent.get(0), "$.template_id")).isEqualTo(wxId);
        // "{name}您好" with name 张三 gives "张三您好", and "{amount}元" with 12 gives "12元".
        assertThat((String) JsonPath.read(sent.get(0), "$.data.first.value")).isEqualTo("张三您好");
        assertThat((String) JsonPath.read(sent.get(0), "$.data.keyword1.value")).isEqualTo("12元");
        assertThat((String) JsonPath.read(sent.get(0), "$.url")).isEqualTo("http://localhost:8080/order");

        // A missing variable fails at once with FrameException, and the message names the missing
        // "amount".
        assertThatThrownBy(() -> templateSdk.postTemplateMsg(paidTemplate, openId, Map.of("name", "张三")))
                .isInstanceOf(FrameException.class).hasMessageContaining("amount");

        // 管理接口直接发送：未关注者被微信拒绝
        mvc.perform(post("/admin/wechat/mp/sendMpTemplateMsg").param("toUser", openId).param("templateId", wxId)
                .param("data[0].name", "first").param("data[0].value", "直接发送")).andExpect(jsonPath("$.code").value("ok"));
        String stranger = openId();
        // This user is registered without subscribe=1, so it does not follow the account.
        code(stranger, "");
        mvc.perform(post("/admin/wechat/mp/sendMpTemplateMsg").param("toUser", stranger).param("templateId", wxId)
                .param("data[0].name", "first").param("data[0].value", "x")).andExpect(jsonPath("$.code").value("500"));
        // The refused send left nothing recorded for the stranger.
        assertThat((List<Object>) JsonPath.read(WxStub.get("api.weixin.qq.com", "/stub/sent?appid=wxstubmp&touser=" + stranger), "$.messages")).isEmpty();
    }

    @Test
    void templatesMayShareTheirVariables() throws Exception {
        // Waiting for TEST_PAID first makes sure its expanded args are stored before they are
        // compared.
        MpTemplate paid = registeredTemplate();
        MpTemplateInfo refund = new MpTemplateInfo() {
            @Override
            public String getText() {
                return "订单退款";
            }

            @Override
            public String getCode() {
                return "TEST_REFUND";
            }

            @Override
            public String getArgs() {
                // The raw "name,amount" of the paid template is reused as the refund template's
                // args.
                return paidTemplate.getArgs();
            }
        };
        templateSdk.initMpTemplate(refund);
        MpTemplate saved = templateRepository.getByCode("TEST_REFUND").orElseThrow();
        // initMpTemplate expands the refund args the same way, so both stored args are
        // "name,amount,访问域名,当前时间".
        assertThat(saved.getArgs()).isEqualTo(paid.getArgs());
        // The refund template is removed so a rerun starts without it.
        templateRepository.delete(saved);
    }

    @Test
    void duplicateTemplateCodesStopTheInit() {
        // A fresh sdk holding the same template twice makes initTemplates fail with
        // IllegalStateException, and the message names the duplicated code TEST_PAID.
        MpTemplateSdk sdk = new MpTemplateSdk();
        ReflectionTestUtils.setField(sdk, "mpTemplateInfoList", List.of(paidTemplate, paidTemplate));
        MpInitTask task = new MpInitTask();
        ReflectionTestUtils.setField(task, "mpTemplateSdk", sdk);
        assertThatThrownBy(task::initTemplates).isInstanceOf(IllegalStateException.class).hasMessageContaining("TEST_PAID");
    }

    @Test
    void callbackChecksTheSignature() throws Exception {
        // The verification GET answers echostr as plain text when the signature fits its timestamp
        // and nonce.
        mvc.perform(get("/callback/wechat/mp").param("signature", sign("1", "n")).param("timestamp", "1").param("nonce", "n")
                .param("echostr", "echo1")).andExpect(content().string("echo1"));
        // The signature was made for timestamp "1" but "2" is sent, so verification fails and
        // answers 签名错误 in msg.
        mvc.perform(get("/callback/wechat/mp").param("signature", sign("1", "n")).param("timestamp", "2").param("nonce", "n")
                .param("echostr", "echo1")).andExpect(jsonPath("$.msg").value("签名错误"));
        // A POST callback with a wrong signature is refused with signatureInvalid before its
        // message is handled.
        callback("bad", openId(), "<MsgType>text</MsgType><Content>hi</Content><MsgId>1</MsgId>")
                .andExpect(jsonPath("$.code").value("sys.wechat.signatureInvalid"));
    }

    @Test
    void subscribeAndUnsubscribeKeepTheUser() throws Exception {
        String openId = openId();
        // The stub registers a subscribed user with sex=1 and nickname 阿明, whose profile the
        // subscribe handler loads.
        code(openId, "&subscribe=1&sex=1" + nick("阿明"));
        // The EventKey "qrscene_parentId:<adminId>" sets the admin as parent, and the welcome
        // reply includes the nickname.
        callback(openId, "<MsgType>event</MsgType><Event>subscribe</Event><EventKey>qrscene_parentId:" + adminId() + "</EventKey>")
                .andExpect(content().string(Matchers.containsString("<Content><![CDATA[阿明，欢迎关注]]></Content>")));
        User user = userRepository.getByOpenId(openId);
        assertThat(user.getSubscribe()).isTrue();
        // sex=1 maps to Sex.MAN.
        assertThat(user.getSex()).isEqualTo(Sex.MAN);
        assertThat(user.getParent().getId().toString()).isEqualTo(adminId());

        // Unsubscribe only clears the subscribe flag. The user is still found by openId.
        callback(openId, "<MsgType>event</MsgType><Event>unsubscribe</Event>");
        assertThat(userRepository.getByOpenId(openId).getSubscribe()).isFalse();

        // This SUBSCRIBE_OLD reply replaces {昵称} with the nickname for users who subscribe again.
        // It is deleted in finally so other tests keep the default reply.
        MpReply reply = reply(MpReplyType.SUBSCRIBE_OLD, null, "{昵称}，老朋友好", false);
        try {
            callback(openId, "<MsgType>event</MsgType><Event>subscribe</Event>")
                    .andExpect(content().string(Matchers.containsString("<Content><![CDATA[阿明，老朋友好]]></Content>")));
        } finally {
            replyRepository.delete(reply);
        }
        // Subscribing again sets the flag back to true on the same user.
        assertThat(userRepository.getByOpenId(openId).getSubscribe()).isTrue();
    }

    /**
     * Saves a visible TEXT reply of the given type. With exact true the keyword must equal the
     * message text.
     */
    private MpReply reply(MpReplyType type, String keyword, String text, boolean exact) {
        MpReply reply = new MpReply();
        reply.setType(type);
        reply.setKeyword(keyword);
        reply.setText(text);
        reply.setExact(exact);
        reply.setHide(false);
        reply.setMpReplyMessageType(MpReplyMessageType.TEXT);
        return replyRepository.save(reply);
    }

    @Test
    void messagesGetKeywordRepliesAndEventsNone() throws Exception {
        // "营业时间" must match exactly, while "联系电话" also answers texts it contains.
        reply(MpReplyType.USER_SEND, "营业时间", "九点到五点", true);
        reply(MpReplyType.USER_SEND, "联系电话", "123456", false);
        String openId = openId();
        callback(openId, "<MsgType>text</MsgType><Content>营业时间</Content><MsgId>" + CREATE_TIME.incrementAndGet() + "</MsgId>")
                .andExpect(content().string(Matchers.containsString("九点到五点")));
        // 模糊匹配：关键字包含消息文本；精确关键字不参与
        callback(openId, "<MsgType>text</MsgType><Content>电话</Content><MsgId>" + CREATE_TIME.incrementAndGet() + "</MsgId>")
                .andExpect(content().string(Matchers.containsString("123456")));
        // "营业" is part of an exact keyword only, so the default reply 未找到相关内容 is answered.
        callback(openId, "<MsgType>text</MsgType><Content>营业</Content><MsgId>" + CREATE_TIME.incrementAndGet() + "</MsgId>")
                .andExpect(content().string(Matchers.containsString("未找到相关内容")));
        // A voice message is matched by its Recognition text, and the trailing "。" does not stop
        // the exact match on 营业时间.
        callback(openId, "<MsgType>voice</MsgType><Recognition>营业时间。</Recognition><MsgId>" + CREATE_TIME.incrementAndGet() + "</MsgId>")
                .andExpect(content().string(Matchers.containsString("九点到五点")));
        // SCAN, CLICK and VIEW events answer an empty body.
        for (String event : new String[]{"SCAN", "CLICK", "VIEW"}) {
            callback(openId, "<MsgType>event</MsgType><Event>" + event + "</Event><EventKey>k</EventKey>")
                    .andExpect(content().string(""));
        }
    }
}
