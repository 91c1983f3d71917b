/*
 * Renders Velocity templates for one entity at a time and writes each result as an entry into a
 * zip stream the caller owns. The constructor sets Velocity up to load templates from the
 * classpath and fixes the base zip path from the package name. generatorCode turns the entity into
 * a map model, then calls merge for the dao and service layers and mergeApi for each API group.
 * Both use render to fill a template and write to add it to the zip.
 */
package com.prilalix.frame.generate.service.impl;

import com.prilalix.frame.core.utils.CollectionUtils;
import com.prilalix.frame.core.utils.JsonUtils;
import com.prilalix.frame.core.utils.StringUtils;
import com.prilalix.frame.generate.dto.EntityDto;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.UndeclaredThrowableException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

public class Generator {

    private ZipOutputStream zipOutputStream;
    private String packageName;
    private String baseZipPath;
    private List<String> apis;

    /**
     * Every construction calls Velocity.init with the classpath loader, so template paths below
     * resolve against the classpath; e.g. package "com.acme" gives base path "main/java/com/acme".
     */
    public Generator(ZipOutputStream zipOutputStream, String packageName, List<String> apis) {
        Properties prop = new Properties();
        prop.put("file.resource.loader.class",
                "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        Velocity.init(prop);
        this.zipOutputStream = zipOutputStream;
        this.packageName = packageName;
        this.baseZipPath = "main/java/" + packageName.replace(".", "/");
        this.apis = apis;
    }

    /**
     * The entity is serialized to a Jackson tree and read back as a Map, so templates see its bean
     * properties as plain keys. The current local date and the target package are then added.
     */
    public void generatorCode(EntityDto entityDto) {
        try {
            JsonNode jsonNode = JsonUtils.getMapper().valueToTree(entityDto);
            Map<Object, Object> model = JsonUtils.getMapper().treeToValue(jsonNode, Map.class);
            model.put("date", LocalDate.now().toString());
            model.put("package", packageName);

            // The three layer files are written before the API loop, so on each call they render
            // before apiGroup or upperApiGroup are put into this entity's fresh model.
            merge(entityDto, model, "dao");
            merge(entityDto, model, "service");
            merge(entityDto, model, "service.impl");
            for (String api : apis) {
                mergeApi(entityDto, model, api, false);
                mergeApi(entityDto, model, api, true);
            }
        } catch (IOException e) {
            throw new UndeclaredThrowableException(e);
        }
    }

    /**
     * Each dot-separated part of packageType is capitalized and the parts are joined. For entity
     * "User", package "com.acme" and "service.impl", this picks template ServiceImpl.java.vm and
     * writes main/java/com/acme/service/impl/UserServiceImpl.java.
     */
    private void merge(EntityDto entityDto, Map<Object, Object> model, String packageType) throws IOException {
        String typeName = CollectionUtils.joinToString(Arrays.asList(packageType.split("\\.")), "", "", "", Generator::firstUpper);

        String data = render(model, "/templates/generate/" + typeName + ".java.vm");
        String typePath = StringUtils.join(packageType.split("\\."), "/");
        String fileName = entityDto.getName() + typeName + ".java";
        String zipPath = baseZipPath + "/" + typePath + "/" + fileName;
        write(zipPath, data);
    }

    /**
     * apiGroup and upperApiGroup are written into the shared model, so later renders of this
     * entity see the last group set. Group "admin" with impl true gives
     * main/java/com/acme/api/admin/impl/UserAdminApiImpl.java from ApiImpl.java.vm.
     */
    private void mergeApi(EntityDto entityDto, Map<Object, Object> model, String apiGroup, boolean impl) throws IOException {
        String upperApiGroup = firstUpper(apiGroup);
        model.put("apiGroup", apiGroup);
        model.put("upperApiGroup", upperApiGroup);
        String typeName = impl ? "ApiImpl" : "Api";

        String data = render(model, "/templates/generate/" + typeName + ".java.vm");
        String fileName = entityDto.getName() + upperApiGroup + typeName + ".java";
        String zipPath = baseZipPath + "/api/" + apiGroup + (impl ? "/impl/" : "/") + fileName;
        write(zipPath, data);
    }

    /**
     * The template is read as UTF-8 and merged against a fresh context wrapping the model.
     */
    private String render(Map<Object, Object> model, String templatePath) throws IOException {
        StringWriter stringWriter = new StringWriter();
        Template template = Velocity.getTemplate(templatePath, "UTF-8");
        template.merge(new VelocityContext(model), stringWriter);
        stringWriter.close();
        return stringWriter.toString();
    }

    /**
     * Each file becomes one zip entry, closed after writing so the next putNextEntry starts
     * cleanly; the stream itself stays open for the caller.
     */
    private void write(String zipPath, String data) throws IOException {
        zipOutputStream.putNextEntry(new ZipEntry(zipPath));
        IOUtils.write(data, zipOutputStream, "UTF-8");
        zipOutputStream.closeEntry();
    }

    /**
     * Blank input yields an empty string rather than failing on substring; "admin" becomes
     * "Admin".
     */
    private static String firstUpper(String name) {
        if (StringUtils.isBlank(name)) {
            return "";
        }
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }
}
