/*
 * Stores uploaded multipart files on disk and reports where they went. Public uploads are checked
 * for .. and for blocked page or script suffixes, written under saveDir, and given a matching URL
 * under webUrl. Safe uploads skip the suffix check and are written under safeDir. The overloads
 * without a file name build one from a snowflake key plus the original suffix, and concatPaths
 * joins the path parts with forward slashes.
 */
package com.prilalix.frame.upload;

import com.prilalix.frame.core.FrameException;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.jpa.utils.SnowflakeGenerator;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
@EnableConfigurationProperties(UploadProperties.class)
public class UploadSdk {
    /**
     * 网页、脚本的后缀：上传目录由web直接提供，这些文件会作为网页或脚本在本站打开，不可上传
     */
    private static final Set<String> PAGE_POSTFIXES = Set.of(".html", ".htm", ".shtml", ".xhtml", ".xht", ".svg", ".svgz", ".xml", ".xsl", ".js", ".mjs",
            ".jsp", ".jspx", ".php", ".asp", ".aspx", ".mht", ".mhtml");

    @Autowired
    private UploadProperties properties;

    /**
     * Resolves to an absolute path so getParentFile is not null, creates any missing parent
     * folders, and wraps an IOException from the transfer in a FrameException.
     */
    private File save(String savePath, MultipartFile file) {
        File saveFile = new File(savePath).getAbsoluteFile();
        saveFile.getParentFile().mkdirs();
        try {
            file.transferTo(saveFile);
            return saveFile;
        } catch (IOException e) {
            throw FrameException.of("文件上传失败:" + e.getMessage(), e);
        }
    }

    /**
     * 上传子路径
     *
     * @param subpath  子路径
     * @param file     文件源
     * @param fileName 文件名称
     * @return 文件uri
     */
    public UploadVo upload(String subpath, MultipartFile file, String fileName) {
        Bizs.assertFalse(subpath.contains(".."), "sys.upload.nameInvalid", subpath);
        Bizs.assertFalse(fileName.contains(".."), "sys.upload.nameInvalid", fileName);
        // The suffix is lowercased before the lookup, so a.HTML is rejected like a.html; a name
        // without a dot yields an empty suffix and passes.
        Bizs.assertFalse(PAGE_POSTFIXES.contains(getPostfix(fileName).toLowerCase()), "sys.upload.nameInvalid", fileName);
        String filePath = concatPaths(properties.getSaveDir(), subpath, fileName);
        // With the defaults, subpath temp/images and name 1.png give
        // ./src/main/resources/public/upload/temp/images/1.png and /upload/temp/images/1.png.
        String fileUrl = concatPaths(properties.getWebUrl(), subpath, fileName);
        save(filePath, file);
        return new UploadVo(filePath, fileUrl);
    }

    /**
     * 上传子路径
     *
     * @param subpath1 路径
     * @param subpath2 路径
     * @param file     文件源
     * @return 文件uri
     */
    public UploadVo upload(String subpath1, String subpath2, MultipartFile file) {
        // Each part loses one leading and one trailing slash before the join, so temp and /images/
        // become temp/images.
        String subpath = tirmPathSplitter(subpath1) + "/" + tirmPathSplitter(subpath2);
        return upload(subpath, file, genFileName(file));
    }

    /**
     * 上传安全文件
     *
     * @param subpath  子路径
     * @param file     文件源
     * @param fileName 文件名称
     * @return 文件全路径
     */
    public String uploadSafeFile(String subpath, MultipartFile file, String fileName) {
        Bizs.assertFalse(subpath.contains(".."), "sys.upload.nameInvalid", subpath);
        Bizs.assertFalse(fileName.contains(".."), "sys.upload.nameInvalid", fileName);
        String filePath = concatPaths(properties.getSafeDir(), subpath, fileName);
        save(filePath, file);
        return filePath;
    }

    /**
     * 上传安全文件
     *
     * @param subpath 子路径
     * @param file    文件源
     * @return 文件全路径
     */
    public String uploadSafeFile(String subpath, MultipartFile file) {
        return uploadSafeFile(subpath, file, genFileName(file));
    }

    /**
     * 获得后缀，例如：.jpg
     *
     * @param fileName 文件名称，例如:aa.jpg
     * @return 文件后缀
     */
    public String getPostfix(@Nullable String fileName) {
        // Takes the suffix from the last dot: aa.tar.gz gives .gz, and null or a name without a
        // dot gives an empty string.
        int index = fileName == null ? -1 : fileName.lastIndexOf(".");
        return index < 0 ? "" : fileName.substring(index);
    }

    private String genFileName(MultipartFile file) {
        // Applying getPostfix twice returns the same suffix, since for .PNG the last dot is at
        // index 0; the original case is kept.
        String postfix = getPostfix(getPostfix(file.getOriginalFilename()));
        return SnowflakeGenerator.generateKey() + postfix;
    }

    private String concatPaths(String... paths) {
        StringBuilder builder = new StringBuilder();
        // Only the first part keeps a leading slash, so /upload/ stays rooted as /upload; the
        // middle and last parts lose one slash at each end.
        builder.append(tirmPathRightSplitter(paths[0])).append("/");
        for (int i = 1; i < paths.length - 1; i++) {
            builder.append(tirmPathSplitter(paths[i])).append("/");
        }
        // 最后一个没有/
        builder.append(tirmPathSplitter(paths[paths.length - 1]));
        return builder.toString();
    }

    /**
     * Removes at most one separator, forward or back, from each end, so //a keeps one slash.
     */
    private String tirmPathSplitter(String path) {
        // 去除左边/
        String newPath = path.startsWith("/") || path.startsWith("\\") ? path.substring(1) : path;
        // 去除右边/
        return newPath.endsWith("/") || newPath.endsWith("\\") ? newPath.substring(0, newPath.length() - 1) : newPath;
    }

    private String tirmPathRightSplitter(String path) {
        // 去除右边/
        return path.endsWith("/") || path.endsWith("\\") ? path.substring(0, path.length() - 1) : path;
    }

}
