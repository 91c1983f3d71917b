package com.prilalix.frame.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.prilalix.frame.auth.annotation.PermissionGroup;
import com.prilalix.frame.auth.annotation.PermissionOperation;
import com.prilalix.frame.auth.entity.User;
import com.prilalix.frame.auth.observer.UserEntityObserver;
import com.prilalix.frame.auth.service.PermissionSdk;
import com.prilalix.frame.auth.service.RoleSdk;
import com.prilalix.frame.auth.service.UserSdk;
import com.prilalix.frame.auth.service.impl.PermissionSdkByScanPermiissionGroupImpl;
import com.prilalix.frame.core.exception.FrameException;
import com.prilalix.frame.wx.WechatUserSdk;
import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.List;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * All tests share one context and database, so each test uses its own usernames and phone numbers.
 */
@SpringBootTest
@AutoConfigureMockMvc
class AuthApiTest {
    @Autowired
    private MockMvc mvc;
    @Autowired
    private UserSdk userSdk;
    @Autowired
    private RoleSdk roleSdk;
    @Autowired
    private ObserverLog observerLog;
    @Autowired
    private WechatUserSdk wechatUserSdk;

    /**
     * 记录用户观察者收到的通知
     */
    @Component
    public static class ObserverLog implements UserEntityObserver {
        /**
         * Filled by every test in the shared context; filter by username before asserting.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onSave(User user) {
            events.add("save:" + user.getUsername());
        }

        @Override
        public void onEnable(User user) {
            events.add("enable:" + user.getUsername());
        }

        @Override
        public void onDisable(User user) {
            events.add("disable:" + user.getUsername());
        }
    }

    /**
     * Active only under this profile, so these two groups never reach the main test context.
     */
    @Profile("duplicate-permission")
    @PermissionGroup("甲")
    public static class GroupA {
        /**
         * Both groups declare DUP.VIEW; that duplicate must stop PermissionSdk from being built.
         */
        @PermissionOperation("查看")
        public static final String VIEW = "DUP.VIEW";
    }

    @Profile("duplicate-permission")
    @PermissionGroup("乙")
    public static class GroupB {
        @PermissionOperation("浏览")
        public static final String VIEW = "DUP.VIEW";
    }

    private String adminToken() throws Exception {
        // Waits until the admin account exists, at most 100 × 200 ms = 20 s; after that the login
        // is tried anyway.
        for (int i = 0; i < 100 && userSdk.getAdminUser() == null; i++) {
            Thread.sleep(200);
        }
        return login("username", "admin", "admin");
    }

    /**
     * by is both path segment and parameter name: login("tel", ...) posts tel=... to
     * /base/auth/login/tel.
     */
    private String login(String by, String name, String password) throws Exception {
        String body = mvc.perform(post("/base/auth/login/" + by).param(by, name).param("password", password))
                .andExpect(jsonPath("$.code").value("ok")).andReturn().getResponse().getContentAsString();
        return JsonPath.read(body, "$.data.token");
    }

    /**
     * params are name/value pairs, so their count must be even; a null token sends no x-token
     * header.
     */
    private ResultActions call(MockHttpServletRequestBuilder request, String token, String... params) throws Exception {
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return mvc.perform(token == null ? request : request.header("x-token", token));
    }

    private long createUser(String admin, String username, String tel, String password) throws Exception {
        String body = call(post("/admin/user"), admin, "username", username, "nickname", username, "tel", tel, "password", password)
                .andExpect(jsonPath("$.code").value("ok")).andReturn().getResponse().getContentAsString();
        // The id may arrive as Integer or Long depending on its size, hence the Number cast.
        return ((Number) JsonPath.read(body, "$.data")).longValue();
    }

    @Test
    void initCreatesDeclaredRolesAndAdmin() throws Exception {
        String admin = adminToken();
        assertThat(roleSdk.getDefaultRole().getName()).isEqualTo("用户");
        call(get("/base/auth/user"), admin)
                .andExpect(jsonPath("$.data.userRoleList[*].role.code").value(Matchers.contains("SYS.ADMIN")))
                .andExpect(jsonPath("$.data.permissions").value("SYS.MANAGE,SYS.WECHAT_CP,SYS.WECHAT_MP"));
    }

    @Test
    void loginGivesTokenRolesPermissionsOrItsError() throws Exception {
        String admin = adminToken();
        long id = createUser(admin, "login1", "13900000001", "pw-login1");
        // Grants USER.VIEW to the user directly, not through a role.
        call(put("/admin/user/" + id + "/permissions"), admin, "permissions", "USER.VIEW");

        call(post("/base/auth/login/tel"), null, "tel", "13900000001", "password", "pw-login1")
                .andExpect(jsonPath("$.data.token").isNotEmpty())
                .andExpect(jsonPath("$.data.roles").value(Matchers.contains("SYS.USER")))
                // 无权限的 SYS.USER 角色不留下空权限
                .andExpect(jsonPath("$.data.permissions").value(Matchers.contains("USER.VIEW")));
        call(post("/base/auth/login/username"), null, "username", "login1", "password", "bad")
                .andExpect(jsonPath("$.code").value("sys.user.passwordError"));
        call(post("/base/auth/login/username"), null, "username", "nobody", "password", "bad")
                .andExpect(jsonPath("$.code").value("sys.user.notExists"));
        // Disabling blocks login even with the right password.
        call(patch("/admin/user/" + id + "/disable"), admin);
        call(post("/base/auth/login/tel"), null, "tel", "13900000001", "password", "pw-login1")
                .andExpect(jsonPath("$.code").value("sys.login.disabled"));
    }

    @Test
    void currentUserPasswordAndLogout() throws Exception {
        String admin = adminToken();
        createUser(admin, "me1", "13900000002", "pw-me1");
        String token = login("username", "me1", "pw-me1");

        call(get("/base/auth/user"), token)
                .andExpect(jsonPath("$.data.username").value("me1"))
                .andExpect(jsonPath("$.data.userRoleList[0].role.code").value("SYS.USER"));
        // Without a token the body code is "401".
        call(get("/base/auth/user"), null).andExpect(jsonPath("$.code").value("401"));

        call(patch("/base/auth/user/password"), token, "oldPassword", "bad", "newPassword", "pw-me2")
                .andExpect(jsonPath("$.code").value("sys.user.passwordError"));
        call(patch("/base/auth/user/password"), token, "oldPassword", "pw-me1", "newPassword", "pw-me2")
                .andExpect(jsonPath("$.code").value("ok"));
        // Logging in with the new password proves the change took effect.
        login("username", "me1", "pw-me2");

        call(post("/base/auth/logout"), token).andExpect(jsonPath("$.code").value("ok"));
        // The token stops working right after logout.
        call(get("/base/auth/user"), token).andExpect(jsonPath("$.code").value("401"));
    }

    @Test
    void adminManagesUsers() throws Exception {
        String admin = adminToken();
        long id = createUser(admin, "adm1", "13900000003", "pw-adm1");
        long roleId = roleSdk.save("T.ADM", "测试角色", "USER.MANAGE").getId();

        call(put("/admin/user/" + id + "/role/" + roleId), admin).andExpect(jsonPath("$.data").value(true));
        // Adding a role the user already has returns false and adds nothing.
        call(put("/admin/user/" + id + "/role/" + roleId), admin).andExpect(jsonPath("$.data").value(false));
        call(get("/admin/user"), admin, "keyword", "adm", "roleId", String.valueOf(roleId), "page", "1", "size", "5")
                .andExpect(jsonPath("$.total").value(1))
                .andExpect(jsonPath("$.data[0].username").value("adm1"));
        call(get("/admin/user/" + id), admin)
                .andExpect(jsonPath("$.data.userRoleList[*].role.code").value(Matchers.containsInAnyOrder("SYS.USER", "T.ADM")));

        // 通用更新只改昵称与性别：账号、手机、密码须经核对管理员密码的 /username
        call(put("/admin/user/" + id), admin, "username", "adm9", "tel", "13900000009", "nickname", "改名", "password", "pw-adm9")
                .andExpect(jsonPath("$.code").value("ok"));
        // Old username and password still work, so the general update left them unchanged.
        login("username", "adm1", "pw-adm1");
        call(get("/admin/user/" + id), admin).andExpect(jsonPath("$.data.nickname").value("改名")).andExpect(jsonPath("$.data.tel").value("13900000003"));

        // Changing the account requires the calling admin's own password, here "admin".
        call(put("/admin/user/" + id + "/username"), admin, "adminPassword", "bad", "username", "adm2")
                .andExpect(jsonPath("$.code").value("sys.user.passwordError"));
        call(put("/admin/user/" + id + "/username"), admin, "adminPassword", "admin", "username", "adm2", "tel", "13900000004", "userPassword", "pw-adm2")
                .andExpect(jsonPath("$.code").value("ok"));
        String token = login("tel", "13900000004", "pw-adm2");

        call(patch("/admin/user/" + id + "/disable"), admin);
        // Disabling also rejects a token issued before it.
        call(get("/base/auth/user"), token).andExpect(jsonPath("$.code").value("sys.login.disabled"));
        call(patch("/admin/user/" + id + "/enable"), admin);
        call(delete("/admin/user/" + id + "/role/" + roleId), admin).andExpect(jsonPath("$.data").value(true));
        call(put("/admin/user/" + id + "/role/" + roleId), admin);
        // The SDK removes a role by its code as well as by id.
        assertThat(userSdk.deleteUserRoleByUserIdAndRoleCode(id, "T.ADM")).isTrue();

        // A fresh admin token, because the /login call below makes it act as the user: it then
        // reports only SYS.USER and username adm2.
        String asUser = adminToken();
        call(get("/admin/user/" + id + "/login"), asUser).andExpect(jsonPath("$.data.roles").value(Matchers.contains("SYS.USER")));
        call(get("/base/auth/user"), asUser).andExpect(jsonPath("$.data.username").value("adm2"));
    }

    @Test
    void userListNewestFirstUnlessSorted() throws Exception {
        String admin = adminToken();
        createUser(admin, "srt1", "13900000006", "pw-srt1");
        // Over one second apart, so the two createTime values differ even if stored to whole
        // seconds.
        Thread.sleep(1100);
        createUser(admin, "srt2", "13900000007", "pw-srt2");
        // Default order is newest first.
        call(get("/admin/user"), admin, "keyword", "srt").andExpect(jsonPath("$.data[*].username").value(Matchers.contains("srt2", "srt1")));
        call(get("/admin/user"), admin, "keyword", "srt", "orderBy", "createTime", "direction", "ASC")
                .andExpect(jsonPath("$.data[*].username").value(Matchers.contains("srt1", "srt2")));
    }

    @Test
    void usersSharingUnionIdFoundByIt() throws Exception {
        // Only waits for startup; the token is not used.
        adminToken();
        // Two users share one union id; the lookup must still return one of them, so only its
        // unionId is checked.
        for (String name : new String[]{"union1", "union2"}) {
            User user = new User();
            user.setUsername(name);
            user.setUnionId("union-shared");
            userSdk.create(user);
        }
        assertThat(wechatUserSdk.getByUnionIdOrOpenIdOrMaOpenIdOrCpUserId("union-shared", null, null, null).getUnionId()).isEqualTo("union-shared");
    }

    @Test
    void adminManagesRoles() throws Exception {
        String admin = adminToken();
        String body = call(post("/admin/role"), admin, "code", "T.ROLE", "name", "角色甲", "permissions", "USER.VIEW")
                .andExpect(jsonPath("$.code").value("ok")).andReturn().getResponse().getContentAsString();
        long id = ((Number) JsonPath.read(body, "$.data")).longValue();
        // A duplicate code is refused on create.
        call(post("/admin/role"), admin, "code", "T.ROLE", "name", "角色乙")
                .andExpect(jsonPath("$.code").value("sys.role.codeExists"));
        // Updating to another role's code is refused too, while keeping its own code is allowed.
        call(put("/admin/role/" + id), admin, "code", "SYS.USER", "name", "角色乙")
                .andExpect(jsonPath("$.code").value("sys.role.codeExists"));
        call(put("/admin/role/" + id), admin, "code", "T.ROLE", "name", "角色乙", "permissions", "USER.MANAGE")
                .andExpect(jsonPath("$.code").value("ok"));
        call(get("/admin/role/" + id), admin).andExpect(jsonPath("$.data.permissions").value("USER.MANAGE"));
        call(get("/admin/role"), admin, "name", "角色").andExpect(jsonPath("$.data[*].code").value(Matchers.contains("T.ROLE")));
        call(get("/admin/role"), admin).andExpect(jsonPath("$.data[*].code").value(Matchers.hasItems("SYS.ADMIN", "T.ROLE")));
    }

    @Test
    void permissionsScannedFromGroupsAndDuplicatesStopStart() throws Exception {
        // Called without a token.
        mvc.perform(post("/admin/auth/permissions"))
                .andExpect(jsonPath("$.data[?(@.name=='系统权限')].operations[*].permission").value(Matchers.hasItems("SYS.MANAGE", "SYS.UPLOAD_SAFE")))
                .andExpect(jsonPath("$.data[?(@.name=='用户权限')].operations[?(@.permission=='USER.VIEW')].name").value(Matchers.contains("查看")));

        // A separate minimal context, so the duplicate permission cannot break the shared one.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // Must precede register: @Profile is evaluated as each class is registered, so GroupA
            // and GroupB would otherwise be skipped.
            context.getEnvironment().setActiveProfiles("duplicate-permission");
            context.register(GroupA.class, GroupB.class, PermissionSdkByScanPermiissionGroupImpl.class);
            context.refresh();
            // The failure must have a FrameException at its root and name the duplicate code.
            assertThatThrownBy(() -> context.getBean(PermissionSdk.class))
                    .hasRootCauseInstanceOf(FrameException.class).hasStackTraceContaining("DUP.VIEW");
        }
    }

    @Test
    void observersToldOfSaveEnableDisable() throws Exception {
        String admin = adminToken();
        long id = createUser(admin, "obs1", "13900000005", "pw-obs1");
        call(patch("/admin/user/" + id + "/disable"), admin);
        // A second disable of an already disabled user must not notify observers again.
        call(patch("/admin/user/" + id + "/disable"), admin);
        call(patch("/admin/user/" + id + "/enable"), admin);
        // Other tests notify the same ObserverLog, so only this user's events are compared.
        assertThat(observerLog.events).filteredOn(it -> it.endsWith(":obs1"))
                .containsExactly("save:obs1", "disable:obs1", "enable:obs1");
    }
}
