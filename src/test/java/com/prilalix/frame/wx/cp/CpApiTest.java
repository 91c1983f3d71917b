/*
 * Tests the enterprise (cp) endpoints through MockMvc against the full application, with the stub
 * at qyapi.weixin.qq.com answering the remote calls. Helpers create departments and members with
 * JSON PUTs and read answers by JsonPath. They also ask the stub for login codes and for the
 * messages it recorded, so each test can check what reached the remote side. Two tests skip the
 * endpoints and instead build the configuration and the Redis token storage by hand.
 */
package com.prilalix.frame.wx.cp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.prilalix.frame.auth.dao.UserRepository;
import com.prilalix.frame.auth.entity.User;
import com.prilalix.frame.auth.service.UserSdk;
import com.prilalix.frame.redis.service.RedisSdk;
import com.prilalix.frame.wx.WxStub;
import com.prilalix.frame.wx.cp.configuration.CpAutoConfiguration;
import com.prilalix.frame.wx.cp.configuration.CpProperties;
import com.prilalix.frame.wx.cp.configuration.RedisCpConfigStorage;
import com.jayway.jsonpath.JsonPath;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.chanjar.weixin.cp.api.WxCpService;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

@SpringBootTest
@AutoConfigureMockMvc
class CpApiTest {
    @Autowired
    private MockMvc mvc;
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private UserSdk userSdk;
    @Autowired
    private RedisSdk redisSdk;

    /**
     * Takes the first 12 hex characters of a random UUID with its dashes removed. Names, user ids
     * and texts made from it stay distinct across tests and runs that share the stub.
     */
    private static String id() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /**
     * Asks the stub to issue a login code for the given query, either userid=... for a member or
     * openid=... for a non-member. A code works for one login only: reusing the code from the
     * first login answers codeInvalid.
     */
    private static String code(String query) {
        return JsonPath.read(WxStub.get("qyapi.weixin.qq.com", "/stub/code?" + query), "$.code");
    }

    /**
     * Fetches every message the stub recorded and keeps those whose field equals value, using a
     * JsonPath filter. The value is placed between single quotes in the filter. The result keeps
     * the stub's order, as a list of maps.
     */
    private static List<Map<String, Object>> sent(String field, String value) {
        return JsonPath.read(WxStub.get("qyapi.weixin.qq.com", "/stub/sent"), "$.messages[?(@." + field + " == '" + value + "')]");
    }

    /**
     * Sends the body as JSON, the form these admin endpoints read for members and departments.
     */
    private ResultActions json(MockHttpServletRequestBuilder request, String body) throws Exception {
        return mvc.perform(request.contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /**
     * Reads the whole answer as UTF-8 so Chinese names compare correctly, then evaluates path. T
     * is whatever type the caller assigns or casts to.
     */
    private static <T> T data(ResultActions actions, String path) throws Exception {
        return JsonPath.read(actions.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8), path);
    }

    /**
     * PUT creates a department under parentId, and $.data is its new id. JsonPath may answer it as
     * Integer or Long, hence Number.longValue().
     */
    private long department(String name, long parentId) throws Exception {
        return ((Number) data(json(put("/admin/wechat/cp/department"), "{\"name\":\"" + name + "\",\"parentId\":" + parentId + "}"), "$.data")).longValue();
    }

    /**
     * Creates a member in the given department with the fixed name 张三 and gender FEMALE, returning
     * a userId such as "u" plus 12 hex characters. The msg must be ok, so a failed create stops
     * the calling test here.
     */
    private String member(long departmentId) throws Exception {
        String userId = "u" + id();
        json(put("/admin/wechat/cp/user"), "{\"userId\":\"" + userId + "\",\"name\":\"张三\",\"departIds\":[" + departmentId
                + "],\"gender\":\"FEMALE\",\"email\":\"" + userId + "@example.com\"}").andExpect(jsonPath("$.msg").value("ok"));
        return userId;
    }

    @Test
    void agentIdCodeUrlAndLogin() throws Exception {
        // The agent id is answered as the string "1000002".
        assertThat((String) data(mvc.perform(get("/base/wechat/cp/agentId")), "$.data")).isEqualTo("1000002");
        assertThat((String) data(mvc.perform(get("/base/wechat/cp/codeUrl").param("redirectUri", "http://h/cb")), "$.data"))
                .startsWith("https://open.weixin.qq.com/connect/oauth2/authorize?appid=wwstubcorp&redirect_uri=http%3A%2F%2Fh%2Fcb&");

        String userId = member(1);
        String code = code("userid=" + userId);
        String adminId = userSdk.getAdminUser().getId().toString();
        // The first login for this member creates a user whose parent is the admin given by
        // parentId.
        mvc.perform(get("/base/wechat/cp/login").param("code", code).param("parentId", adminId)).andExpect(jsonPath("$.data.token").isNotEmpty());
        User user = userRepository.getByCpUserId(userId);
        assertThat(user.getParent().getId().toString()).isEqualTo(adminId);
        // A fresh code for the same userid finds the existing user, so the answer carries its id.
        mvc.perform(get("/base/wechat/cp/login").param("code", code("userid=" + userId)))
                .andExpect(jsonPath("$.data.id").value(user.getId().toString()));

        // This code was consumed at the first login, so it is refused.
        mvc.perform(get("/base/wechat/cp/login").param("code", code)).andExpect(jsonPath("$.code").value("sys.wechat.cp.codeInvalid"));
        // 非企业成员只有 OpenId：登录失败
        mvc.perform(get("/base/wechat/cp/login").param("code", code("openid=o" + id()))).andExpect(jsonPath("$.code").value("500"));
    }

    @Test
    void membersAreCreatedReadUpdatedAndDeleted() throws Exception {
        String userId = member(1);
        mvc.perform(get("/admin/wechat/cp/user/" + userId))
                .andExpect(jsonPath("$.data.name").value("张三")).andExpect(jsonPath("$.data.gender").value("FEMALE"));
        // POST updates only the fields it carries. The read after it shows position changed while
        // name stays 张三.
        json(post("/admin/wechat/cp/user"), "{\"userId\":\"" + userId + "\",\"position\":\"工程师\"}").andExpect(jsonPath("$.msg").value("ok"));
        mvc.perform(get("/admin/wechat/cp/user/" + userId))
                .andExpect(jsonPath("$.data.position").value("工程师")).andExpect(jsonPath("$.data.name").value("张三"));
        // 微信的错误作为 Ret 带回其错误码与信息
        json(put("/admin/wechat/cp/user"), "{\"userId\":\"" + userId + "\",\"name\":\"李四\",\"departIds\":[1],\"mobile\":\"13800000009\"}")
                .andExpect(jsonPath("$.code").value("60102")).andExpect(jsonPath("$.msg").value("userid existed"));

        // After the delete, reading the member answers 60111 with the remote side's message.
        mvc.perform(delete("/admin/wechat/cp/user/" + userId)).andExpect(jsonPath("$.msg").value("ok"));
        mvc.perform(get("/admin/wechat/cp/user/" + userId)).andExpect(jsonPath("$.code").value("60111")).andExpect(jsonPath("$.msg").value("userid not found"));
    }

    @Test
    void departmentsAndTheirMembers() throws Exception {
        String name = "部门" + id();
        // The parent is created under department 1. Its name is random so reruns don't hit the
        // duplicate check shown next.
        long parent = department(name, 1);
        // The same name under the same parent is refused with 60008.
        json(put("/admin/wechat/cp/department"), "{\"name\":\"" + name + "\",\"parentId\":1}")
                .andExpect(jsonPath("$.code").value("60008")).andExpect(jsonPath("$.msg").value("department existed"));
        long child = department("子" + name, parent);
        // POST with an id renames that department.
        json(post("/admin/wechat/cp/department"), "{\"id\":" + parent + ",\"name\":\"新" + name + "\"}").andExpect(jsonPath("$.msg").value("ok"));
        // The filter keeps the parent itself (by id) and its direct children (by parentId). After
        // the rename the names are therefore "新"+name and "子"+name.
        List<String> names = data(mvc.perform(get("/admin/wechat/cp/department")), "$.data[?(@.parentId == " + parent + " || @.id == " + parent + ")].name");
        assertThat(names).containsExactlyInAnyOrder("新" + name, "子" + name);

        String userId = member(child);
        // The member sits in the child department. Listing the parent without fetchId gives
        // nothing, while fetchId=true gives exactly that member.
        assertThat((List<String>) data(mvc.perform(get("/admin/wechat/cp/department/" + parent + "/user")), "$.data[*].userId")).isEmpty();
        assertThat((List<String>) data(mvc.perform(get("/admin/wechat/cp/department/" + parent + "/user").param("fetchId", "true")), "$.data[*].userId"))
                .containsExactly(userId);

        // A department that still holds a member is refused with 60005. The member is removed
        // first, then the child, then the parent, so each department is empty when it is deleted.
        mvc.perform(delete("/admin/wechat/cp/department/" + child))
                .andExpect(jsonPath("$.code").value("60005")).andExpect(jsonPath("$.msg").value("department contains user"));
        mvc.perform(delete("/admin/wechat/cp/user/" + userId));
        mvc.perform(delete("/admin/wechat/cp/department/" + child)).andExpect(jsonPath("$.msg").value("ok"));
        mvc.perform(delete("/admin/wechat/cp/department/" + parent)).andExpect(jsonPath("$.msg").value("ok"));
        // The deleted parent no longer appears in the department list.
        assertThat((List<Object>) data(mvc.perform(get("/admin/wechat/cp/department")), "$.data[?(@.id == " + parent + ")]")).isEmpty();
    }

    @Test
    void messagesGoToTheListedReceivers() throws Exception {
        String userId = member(1);
        String text = "文本" + id();
        // userIdList is comma-separated. The unknown "nobody…" id comes back in invalidUser while
        // the message still goes out.
        mvc.perform(post("/admin/wechat/cp/sendMsg/text").param("content", text).param("userIdList", userId + ",nobody" + id()))
                .andExpect(jsonPath("$.data.invalidUser").value(Matchers.startsWith("nobody")));
        // The recorded touser begins with the member's id followed by "|", and only one message
        // carries this random text.
        assertThat(sent("text.content", text)).singleElement().satisfies(m -> assertThat(m.get("touser")).asString().startsWith(userId + "|"));

        // 部门优先：同时给出部门与成员时只发给部门
        String toParty = "部门" + id();
        // Both a party and a user are given. The assertion below checks the recorded message.
        mvc.perform(post("/admin/wechat/cp/sendMsg/text").param("content", toParty).param("partyList", "1").param("userIdList", userId));
        assertThat(sent("text.content", toParty)).singleElement().satisfies(m -> assertThat(m).containsEntry("toparty", "1").doesNotContainKey("touser"));

        // Sending with no receivers at all is refused with receiversNotEmpty.
        mvc.perform(post("/admin/wechat/cp/sendMsg/text").param("content", "x")).andExpect(jsonPath("$.code").value("sys.wechat.cp.receiversNotEmpty"));
        // When every receiver is unknown, the remote error 81013 and its message come back.
        mvc.perform(post("/admin/wechat/cp/sendMsg/text").param("content", "x").param("userIdList", "nobody"))
                .andExpect(jsonPath("$.code").value("81013")).andExpect(jsonPath("$.msg").value("user & party & tag all invalid"));

        // 2000 zero bytes labelled image/jpeg are enough for the stub to accept the media upload.
        MockMultipartFile file = new MockMultipartFile("file", "a.jpg", "image/jpeg", new byte[2000]);
        mvc.perform(multipart("/admin/wechat/cp/sendMsg/image").file(file).param("userIdList", userId)).andExpect(jsonPath("$.msg").value("ok"));
        mvc.perform(multipart("/admin/wechat/cp/sendMsg/voice").file(file).param("userIdList", userId).param("safe", "true"))
                .andExpect(jsonPath("$.msg").value("ok"));
        // Filtering on touser equal to the bare userId skips the text message, whose touser also
        // lists "nobody…", and the party message, which has no touser. Only the image and the
        // voice remain, in send order.
        List<Map<String, Object>> media = sent("touser", userId);
        assertThat(media).extracting(m -> m.get("msgtype")).containsExactly("image", "voice");
        // The safe flag is recorded as "0" by default and "1" when safe=true was passed.
        assertThat(media).extracting(m -> m.get("safe")).containsExactly("0", "1");
        // The image message refers to the media uploaded just before it through a non-blank
        // media_id.
        assertThat((String) JsonPath.read(media.get(0), "$.image.media_id")).isNotBlank();
    }

    @Test
    void theFirstConfiguredAgentIsTheDefaultService() {
        // Properties for two agents, 1000002 then 1000003, are built by hand and injected by
        // reflection, since this configuration is not taken from the context.
        CpProperties properties = new CpProperties();
        properties.setCorpId("wwstubcorp");
        properties.setConfigs(Stream.of(1000002, 1000003).map(agentId -> {
            CpProperties.AppConfig config = new CpProperties.AppConfig();
            config.setAgentId(agentId);
            return config;
        }).collect(Collectors.toList()));
        CpAutoConfiguration configuration = new CpAutoConfiguration();
        ReflectionTestUtils.setField(configuration, "properties", properties);
        ReflectionTestUtils.setField(configuration, "redisSdk", redisSdk);
        // 应用表是静态的：测试期间换成只含这两个应用，之后复原
        Map<Integer, WxCpService> services = (Map<Integer, WxCpService>) ReflectionTestUtils.getField(CpAutoConfiguration.class, "cpServices");
        // This copy keeps the services the running application registered, so the finally block
        // can put them back even if an assertion fails.
        Map<Integer, WxCpService> started = new LinkedHashMap<>(services);
        services.clear();
        try {
            // initServices fills the shared static map from the two configured agents.
            configuration.initServices();
            // defaultWxCpService is reached by reflection. Its agent id must be 1000002, the first
            // in the list.
            WxCpService service = ReflectionTestUtils.invokeMethod(configuration, "defaultWxCpService");
            assertThat(service.getWxCpConfigStorage().getAgentId()).isEqualTo(1000002);
        } finally {
            services.clear();
            services.putAll(started);
        }
    }

    @Test
    void eachAgentKeepsItsOwnAccessToken() {
        // A random corp id keeps these Redis entries apart from other runs and from the
        // application's own storage.
        String corpId = "ww" + id();
        List<RedisCpConfigStorage> storages = Stream.of(1, 2).map(agentId -> {
            RedisCpConfigStorage storage = new RedisCpConfigStorage(redisSdk, null, null);
            storage.setCorpId(corpId);
            storage.setAgentId(agentId);
            // Each storage saves its own token, "token1" or "token2", with a 7200 s lifetime.
            storage.updateAccessToken("token" + agentId, 7200);
            return storage;
        }).collect(Collectors.toList());
        try {
            // Reading both back gives distinct tokens, so the two agents of one corp do not
            // overwrite each other.
            assertThat(storages).extracting(RedisCpConfigStorage::getAccessToken).containsExactly("token1", "token2");
            storages.get(0).expireAccessToken();
            // Expiring agent 1's token leaves agent 2's token valid.
            assertThat(storages).extracting(RedisCpConfigStorage::isAccessTokenExpired).containsExactly(true, false);
        } finally {
            // Both tokens are expired at the end so nothing from this test stays usable in Redis.
            storages.forEach(RedisCpConfigStorage::expireAccessToken);
        }
    }
}
