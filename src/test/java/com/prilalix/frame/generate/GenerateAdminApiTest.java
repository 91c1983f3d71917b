/*
 * Drives the /admin/generate endpoints through MockMvc. It first checks that each one answers code
 * 403 while debug is off, then turns the CoreProperties debug flag on to read entity metadata and
 * download a zip of generated sources, and restores the flag in finally. The zip is unpacked into
 * a JUnit temp directory, and its entry list and one generated file are checked. Every entry is
 * then handed to the system Java compiler with the test classpath, so the test passes only if the
 * generated code compiles against the project classes.
 */
package com.prilalix.frame.generate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.prilalix.frame.core.configuration.CoreProperties;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.tools.ToolProvider;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class GenerateAdminApiTest {
    @Autowired
    private MockMvc mvc;
    @Autowired
    private CoreProperties coreProperties;

    @Test
    void generatesCompilableSourcesOnlyInDebug(@TempDir Path dir) throws Exception {
        // Every generate endpoint must be refused while debug is off, including the zip call with
        // valid parameters; the refusal is checked in the JSON body's code field.
        for (String url : new String[]{"/admin/generate/entityList", "/admin/generate/entityNameList",
                "/admin/generate/generateZip?packageName=com.x&entityNames=TestItem"}) {
            mvc.perform(get(url)).andExpect(jsonPath("$.code").value("403"));
        }
        // CoreProperties is a shared Spring bean, so the debug flag set here stays on for anything
        // else using the same context until the finally block clears it.
        coreProperties.setIsDebug(true);
        byte[] zip;
        try {
            mvc.perform(get("/admin/generate/entityList"))
                    .andExpect(jsonPath("$.data[?(@.name=='TestItem')].idClass").value("Long"))
                    .andExpect(jsonPath("$.data[?(@.name=='TestItem')].properties[*].name",
                            Matchers.hasItems("name", "amount", "sex", "id")))
                    .andExpect(jsonPath("$.data[?(@.name=='TestItem')].importClasses[*]",
                            Matchers.contains("com.prilalix.frame.auth.enums.Sex")))
                    // Boolean 属性与 boolean 一样可返回、可更新；集合属性同时导入集合类和元素类
                    .andExpect(jsonPath("$.data[?(@.name=='GenerateTagged')].retPropertyNames",
                            Matchers.contains(Matchers.allOf(Matchers.containsString("enabled"), Matchers.containsString("days")))))
                    .andExpect(jsonPath("$.data[?(@.name=='GenerateTagged')].importClasses[*]",
                            Matchers.containsInAnyOrder("java.util.Set", "java.time.LocalDate")));
            mvc.perform(get("/admin/generate/entityNameList"))
                    .andExpect(jsonPath("$.data[*].name", Matchers.hasItems("User", "TestItem")))
                    .andExpect(jsonPath("$.data[0].properties").doesNotExist());
            // Two entities are requested at once, and the raw response bytes are kept so they can
            // be unzipped after debug is switched back off.
            zip = mvc.perform(get("/admin/generate/generateZip").param("packageName", "com.prilalix.gen")
                    .param("entityNames", "TestItem", "GenerateTagged")).andReturn().getResponse().getContentAsByteArray();
        } finally {
            coreProperties.setIsDebug(false);
        }

        List<String> sources = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Each entry is written under dir at its own relative path, with parent folders
            // created first; its name is kept for the compile step.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                Path file = dir.resolve(entry.getName());
                Files.createDirectories(file.getParent());
                Files.write(file, in.readAllBytes());
                sources.add(entry.getName());
            }
        }
        // 2 * (3 + 2 * 4) is 22 entries, which is 11 per entity for the two requested entities;
        // the listed paths are only a sample from TestItem.
        assertThat(sources).contains("main/java/com/prilalix/gen/dao/TestItemDao.java",
                "main/java/com/prilalix/gen/service/TestItemService.java",
                "main/java/com/prilalix/gen/service/impl/TestItemServiceImpl.java",
                "main/java/com/prilalix/gen/api/admin/TestItemAdminApi.java",
                "main/java/com/prilalix/gen/api/admin/impl/TestItemAdminApiImpl.java",
                "main/java/com/prilalix/gen/api/callback/impl/TestItemCallbackApiImpl.java").hasSize(2 * (3 + 2 * 4));
        // The generated admin API for GenerateTagged must declare the Boolean wrapper and the
        // Set<LocalDate> element type exactly as the entity does.
        assertThat(Files.readString(dir.resolve("main/java/com/prilalix/gen/api/admin/GenerateTaggedAdminApi.java")))
                .contains("private Boolean enabled;", "private Set<LocalDate> days;");

        // -proc:none skips annotation processing, and the running test classpath lets the
        // generated code resolve framework and entity classes; class files go to a classes folder
        // inside the temp dir.
        List<String> args = new ArrayList<>(List.of("-proc:none", "-d", dir.resolve("classes").toString(),
                "-cp", System.getProperty("java.class.path")));
        sources.forEach(it -> args.add(dir.resolve(it).toString()));
        // The compiler's run returns 0 only when every source compiles; the null streams send its
        // diagnostics to the standard console streams.
        assertThat(ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0]))).isZero();
    }
}
