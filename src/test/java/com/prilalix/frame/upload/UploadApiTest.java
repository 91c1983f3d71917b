/*
 * Exercises the upload endpoints through MockMvc against the full application. It covers public
 * uploads under the save dir, per-user uploads placed under the caller's id, and uploads to the
 * separate safe dir, which need a permission. Each successful call is checked first by the url or
 * path in its JSON answer, then by reading the saved file back from disk. Rejected names and
 * missing files are checked by the error code alone.
 */
package com.prilalix.frame.upload;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.prilalix.frame.auth.service.UserSdk;
import com.jayway.jsonpath.JsonPath;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;

/**
 * 测试配置：frame.upload.save-dir=target/test-upload/public，safe-dir=target/test-upload/safe，web-url=/upload/
 */
@SpringBootTest
@AutoConfigureMockMvc
class UploadApiTest {
    @Autowired
    private MockMvc mvc;
    @Autowired
    private UserSdk userSdk;

    /**
     * Builds a text/plain part whose bytes are the UTF-8 content. The param must match the request
     * parameter the endpoint reads: "file" for single uploads and "files" for batch uploads.
     */
    private static MockMultipartFile file(String param, String name, String content) {
        return new MockMultipartFile(param, name, "text/plain", content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Takes the saved path found at the given JsonPath and reads that file as text. The path is
     * relative, so it resolves against the working directory of the test run.
     */
    private static String read(String body, String path) throws Exception {
        return Files.readString(new File((String) JsonPath.read(body, path)).toPath());
    }

    @Test
    void uploadsSavedUnderSaveDirAnsweredWithUrl() throws Exception {
        // The subpath "/img/" still yields a single temp/img/ folder. The file gets a numeric name
        // and keeps its extension, e.g. url /upload/temp/img/<digits>.txt and path
        // target/test-upload/public/temp/img/<digits>.txt.
        String body = mvc.perform(multipart("/base/public/upload").file(file("file", "a.txt", "one")).param("subpath", "/img/"))
                .andExpect(jsonPath("$.data.url").value(Matchers.matchesPattern("/upload/temp/img/\\d+\\.txt")))
                .andExpect(jsonPath("$.data.path").value(Matchers.startsWith("target/test-upload/public/temp/img/")))
                .andReturn().getResponse().getContentAsString();
        // Reading the file back proves the bytes were written, not just that a url was answered.
        assertThat(read(body, "$.data.path")).isEqualTo("one");

        // A batch upload answers an array in part order. The part named "c" has no extension, so
        // its url ends in digits only.
        body = mvc.perform(multipart("/base/public/uploads").file(file("files", "b.png", "two")).file(file("files", "c", "three")).param("subpath", "docs"))
                .andExpect(jsonPath("$.data[0].url").value(Matchers.matchesPattern("/upload/temp/docs/\\d+\\.png")))
                .andExpect(jsonPath("$.data[1].url").value(Matchers.matchesPattern("/upload/temp/docs/\\d+")))
                .andReturn().getResponse().getContentAsString();
        // The second entry's path holds the second part's content, "three".
        assertThat(read(body, "$.data[1].path")).isEqualTo("three");

        // A subpath that climbs up with .. is refused with nameInvalid.
        mvc.perform(multipart("/base/public/upload").file(file("file", "a.txt", "x")).param("subpath", "../etc"))
                .andExpect(jsonPath("$.code").value("sys.upload.nameInvalid"));
        // 上传目录由web直接提供：网页、脚本后缀的文件不保存
        mvc.perform(multipart("/base/public/upload").file(file("file", "page.html", "<p>x</p>")).param("subpath", "img"))
                .andExpect(jsonPath("$.code").value("sys.upload.nameInvalid"));
        // One bad part is enough for the whole request to answer nameInvalid. The upper-case .SVG
        // is refused even though the first part is a png.
        mvc.perform(multipart("/base/public/uploads").file(file("files", "b.png", "x")).file(file("files", "logo.SVG", "<svg/>")).param("subpath", "img"))
                .andExpect(jsonPath("$.code").value("sys.upload.nameInvalid"));
        // A request with no file part answers fileNotNull, on both the single and the batch
        // endpoint.
        mvc.perform(multipart("/base/public/upload").param("subpath", "img"))
                .andExpect(jsonPath("$.code").value("sys.upload.fileNotNull"));
        mvc.perform(multipart("/base/public/uploads").param("subpath", "img"))
                .andExpect(jsonPath("$.code").value("sys.upload.fileNotNull"));
    }

    @Test
    void mineUnderUserIdAndSafeFileUnderSafeDir() throws Exception {
        // Logging in as admin needs the admin user to exist. This polls until getAdminUser is
        // non-null, at most 100 tries of 200 ms (about 20 s), then goes on either way.
        for (int i = 0; i < 100 && userSdk.getAdminUser() == null; i++) {
            Thread.sleep(200);
        }
        // The username login answers both the token sent as x-token below and the user id expected
        // in the mine url.
        String login = mvc.perform(post("/base/auth/login/username").param("username", "admin").param("password", "admin"))
                .andReturn().getResponse().getContentAsString();
        String token = JsonPath.read(login, "$.data.token");
        String id = JsonPath.read(login, "$.data.id");

        // Uploads to mine go into a folder named by the logged-in user's id, placed before temp.
        mvc.perform(multipart("/base/public/upload/mine").file(file("file", "m.txt", "mine")).header("x-token", token))
                .andExpect(jsonPath("$.data.url").value(Matchers.matchesPattern("/upload/" + id + "/temp/\\d+\\.txt")));
        // The same upload without x-token answers 401.
        mvc.perform(multipart("/base/public/upload/mine").file(file("file", "m.txt", "mine")))
                .andExpect(jsonPath("$.code").value("401"));

        // 安全文件要求权限 SYS.UPLOAD_SAFE：未登录答 401，由管理员授权的用户可上传
        mvc.perform(multipart("/base/public/uploadSafeFile").file(file("file", "k.pem", "key")).param("subpath", "keys"))
                .andExpect(jsonPath("$.code").value("401"));
        // The admin creates a fresh user, and $.data of the answer is its id.
        String created = mvc.perform(post("/admin/user").header("x-token", token).param("username", "upsafe1")
                .param("nickname", "upsafe1").param("tel", "13900000201").param("password", "pw-upsafe1"))
                .andReturn().getResponse().getContentAsString();
        // SYS.UPLOAD_SAFE is granted, and must answer ok, before that user logs in below.
        mvc.perform(put("/admin/user/" + JsonPath.read(created, "$.data") + "/permissions").header("x-token", token).param("permissions", "SYS.UPLOAD_SAFE"))
                .andExpect(jsonPath("$.code").value("ok"));
        String safeToken = JsonPath.read(mvc.perform(post("/base/auth/login/username").param("username", "upsafe1").param("password", "pw-upsafe1"))
                .andReturn().getResponse().getContentAsString(), "$.data.token");

        // The safe upload answers the bare path as $.data rather than an object:
        // target/test-upload/safe/keys/<digits>.pem.
        String body = mvc.perform(multipart("/base/public/uploadSafeFile").file(file("file", "k.pem", "key")).param("subpath", "keys").header("x-token", safeToken))
                .andExpect(jsonPath("$.data").value(Matchers.matchesPattern("target/test-upload/safe/keys/\\d+\\.pem")))
                .andReturn().getResponse().getContentAsString();
        assertThat(read(body, "$.data")).isEqualTo("key");
    }
}
