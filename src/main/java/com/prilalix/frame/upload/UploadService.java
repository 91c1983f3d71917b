/*
 * Stores uploaded multipart files on disk. upload and uploadSafeFile refuse names containing "..",
 * build a disk path with concatPaths under the configured save or safe directory, and write the
 * file through save. upload also refuses page and script suffixes and returns the matching URL
 * under the configured web URL, while uploadSafeFile returns the disk path. The overloads without
 * a name generate one from the time, the shared counter and the original suffix.
 */
package com.prilalix.frame.upload;

import com.prilalix.frame.core.FrameException;
import com.prilalix.frame.core.utils.Bizs;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
@EnableConfigurationProperties(UploadProperties.class)
public class UploadService {
    // 网页、脚本的后缀：上传目录由web直接提供，这些文件会作为网页或脚本在本站打开，不可上传
    private static final Set<String> PAGE_POSTFIXES = Set.of(".html", ".htm", ".shtml", ".xhtml", ".xht", ".svg", ".svgz", ".xml", ".xsl", ".js", ".mjs",
            ".jsp", ".jspx", ".php", ".asp", ".aspx", ".mht", ".mhtml");
    /**
     * Shared by all calls and atomic, so two names generated in the same millisecond still differ
     * by their counter part.
     */
    private AtomicLong count = new AtomicLong(0);

    @Autowired
    private UploadProperties properties;

    // 保存文件
    private File save(String savePath, MultipartFile file) {
        // Made absolute so a relative save directory resolves against the working directory and
        // getParentFile is not null; mkdirs creates any missing folders before the write.
        File saveFile = new File(savePath).getAbsoluteFile();
        saveFile.getParentFile().mkdirs();
        try {
            file.transferTo(saveFile);
            return saveFile;
        } catch (IOException e) {
            throw FrameException.of("文件上传失败:" + e.getMessage(), e);
        }
    }

    // 上传文件
    public String upload(String subpath, MultipartFile file, String fileName) {
        Bizs.assertFalse(subpath.contains(".."), "sys.upload.nameInvalid", subpath);
        Bizs.assertFalse(fileName.contains(".."), "sys.upload.nameInvalid", fileName);
        Bizs.assertFalse(PAGE_POSTFIXES.contains(getPostfix(fileName).toLowerCase()), "sys.upload.nameInvalid", fileName);
        String filePath = concatPaths(properties.getSaveDir(), subpath, fileName);
        String fileUrl = concatPaths(properties.getWebUrl(), subpath, fileName);
        save(filePath, file);
        return fileUrl;
    }

    // 上传文件
    public String upload(String subpath1, String subpath2, MultipartFile file) {
        // Each part loses one leading and one trailing separator before joining, e.g. "/avatar/"
        // and "2/" give "avatar/2".
        String subpath = tirmPathSplitter(subpath1) + "/" + tirmPathSplitter(subpath2);
        return upload(subpath, file, genFileName(file));
    }

    // 上传文件
    public String uploadSafeFile(String subpath, MultipartFile file, String fileName) {
        Bizs.assertFalse(subpath.contains(".."), "sys.upload.nameInvalid", subpath);
        Bizs.assertFalse(fileName.contains(".."), "sys.upload.nameInvalid", fileName);
        String filePath = concatPaths(properties.getSafeDir(), subpath, fileName);
        save(filePath, file);
        return filePath;
    }

    // 上传文件
    public String uploadSafeFile(String subpath, MultipartFile file) {
        return uploadSafeFile(subpath, file, genFileName(file));
    }

    // 获取文件名后缀
    public String getPostfix(@Nullable String fileName) {
        if (fileName == null) {
            return "";
        }
        int index = fileName.lastIndexOf(".");
        return index < 0 ? "" : fileName.substring(index);
    }

    // 生成文件名
    private String genFileName(MultipartFile file) {
        // A suffix passed through getPostfix again comes back unchanged, so this is the original
        // name's last suffix, or "" when that name is null or has no dot; the seventh generated
        // name looks like millis_7.png.
        String postfix = getPostfix(getPostfix(file.getOriginalFilename()));
        return System.currentTimeMillis() + "_" + count.incrementAndGet() + postfix;
    }

    // 拼接路劲,第一个元素只去除右边的分隔符,其他的去除两边的分隔符
    private String concatPaths(String... paths) {
        StringBuilder builder = new StringBuilder();
        // Example: ("/data/", "/img/", "a.png") gives "/data" + "/" + "img" + "/" + "a.png" =
        // "/data/img/a.png"; the first part keeps its leading separator so an absolute root stays
        // absolute.
        builder.append(tirmPathRightSplitter(paths[0])).append("/");
        for (int i = 1; i < paths.length - 1; i++) {
            builder.append(tirmPathSplitter(paths[i])).append("/");
        }
        builder.append(tirmPathSplitter(paths[paths.length - 1]));
        return builder.toString();
    }

    // 去除路劲两边的分隔符
    private String tirmPathSplitter(String path) {
        // Strips at most one separator per side, either / or \, so "//x" becomes "/x"; an empty
        // string is returned as is.
        String newPath = path.startsWith("/") || path.startsWith("\\") ? path.substring(1) : path;
        return newPath.endsWith("/") || newPath.endsWith("\\") ? newPath.substring(0, newPath.length() - 1) : newPath;
    }

    // 去除路劲右边的分隔符
    private String tirmPathRightSplitter(String path) {
        return path.endsWith("/") || path.endsWith("\\") ? path.substring(0, path.length() - 1) : path;
    }
}
