/*
 * Stores uploaded multipart files on local disk under configured root folders. A public upload
 * rejects any "..", in either the subpath or the file name, and rejects page or script suffixes.
 * It then builds a disk path under the save dir and a URL under the web URL from the same subpath
 * and name, writes the file and returns both. A safe upload goes under a separate safe dir with
 * only the ".." checks, and returns just the path. The overloads without a name generate one from
 * a snowflake key plus the original suffix, and every path is joined by concatPaths.
 */
package com.prilalix.frame.upload.sdk;

import com.prilalix.frame.core.exception.FrameException;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.jpa.generator.SnowflakeGenerator;
import com.prilalix.frame.upload.configuration.UploadProperties;
import com.prilalix.frame.upload.dto.UploadVo;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class UploadSdk {
    /**
     * 网页、脚本的后缀：上传目录由web直接提供，这些文件会作为网页或脚本在本站打开，不可上传
     */
    private static final Set<String> PAGE_POSTFIXES = Set.of(".html", ".htm", ".shtml", ".xhtml", ".xht", ".svg", ".svgz", ".xml", ".xsl", ".js", ".mjs",
            ".jsp", ".jspx", ".php", ".asp", ".aspx", ".mht", ".mhtml");

    /**
     * Supplies the three roots used below: saveDir for public files, webUrl for their links, and
     * safeDir for safe files.
     */
    @Autowired
    private UploadProperties properties;

    /**
     * 存放文件到硬盘
     *
     * @param savePath 存放路径
     * @param file     文件
     */
    private File save(String savePath, MultipartFile file) {
        // 创建文件
        File saveFile = new File(savePath).getAbsoluteFile();
        // Creates every missing parent folder; the boolean result is not checked, so an already
        // existing folder is fine.
        saveFile.getParentFile().mkdirs();
        // 写入文件
        try {
            // Receives the absolute file built above, so a relative save dir resolves against the
            // process working directory.
            file.transferTo(saveFile);
        } catch (IOException e) {
            // The checked IOException becomes an unchecked FrameException that keeps the message
            // and the cause, so upload callers need no throws clause.
            throw FrameException.of("文件上传失败:" + e.getMessage(), e);
        }

        return saveFile;
    }

    /**
     * 上传文件
     *
     * @param subpath  子文件夹
     * @param file     文件
     * @param fileName 文件名
     */
    public UploadVo upload(String subpath, MultipartFile file, String fileName) {
        // Both ".." checks run before any path is built, so such a name never reaches the disk;
        // the offending value is passed along with the message key.
        Bizs.assertFalse(subpath.contains(".."), "sys.upload.nameInvalid", subpath);
        Bizs.assertFalse(fileName.contains(".."), "sys.upload.nameInvalid", fileName);
        // The suffix is lowercased before lookup, so the set must hold lowercase entries with a
        // leading dot: "Index.HTML" gives ".html" and is rejected.
        Bizs.assertFalse(PAGE_POSTFIXES.contains(getPostfix(fileName).toLowerCase()), "sys.upload.nameInvalid", fileName);
        // Example: saveDir "/data/up/", subpath "/img/", name "a.png" gives "/data/up/img/a.png",
        // and the URL uses the same tail under webUrl.
        String filePath = concatPaths(properties.getSaveDir(), subpath, fileName);
        String fileUrl = concatPaths(properties.getWebUrl(), subpath, fileName);
        // Saving comes last, so if it fails no UploadVo is returned and the FrameException
        // propagates.
        this.save(filePath, file);
        return new UploadVo(filePath, fileUrl);
    }

    /**
     * 上传文件
     *
     * @param subpath1 子文件夹
     * @param subpath2 子文件路径
     * @param file     文件
     */
    public UploadVo upload(String subpath1, String subpath2, MultipartFile file) {
        // Checked before genFileName, which reads the file's original name.
        Bizs.assertNotNull(file, "sys.upload.fileNotNull");
        // Example: "avatar/" and "/u1/" become "avatar/u1"; only one separator is trimmed from
        // each end.
        String subpath = tirmPathSplitter(subpath1) + "/" + tirmPathSplitter(subpath2);
        // The generated name still passes the suffix check, so an original "a.js" yields
        // "<key>.js" and is rejected.
        return upload(subpath, file, genFileName(file));
    }

    /**
     * 上传安全文件
     *
     * @param subpath  子文件路径
     * @param file     文件
     * @param fileName 子文件名
     */
    public String uploadSafeFile(String subpath, MultipartFile file, String fileName) {
        // Same ".." checks as the public upload, but no suffix check, and only the disk path is
        // returned because no URL is built.
        Bizs.assertFalse(subpath.contains(".."), "sys.upload.nameInvalid", subpath);
        Bizs.assertFalse(fileName.contains(".."), "sys.upload.nameInvalid", fileName);
        String filePath = concatPaths(properties.getSafeDir(), subpath, fileName);
        this.save(filePath, file);
        return filePath;
    }

    /**
     * 上传安全文件
     *
     * @param subpath 子文件路径
     * @param file    文件
     */
    public String uploadSafeFile(String subpath, MultipartFile file) {
        return uploadSafeFile(subpath, file, genFileName(file));
    }

    public String getPostfix(@Nullable String fileName) {
        // Takes the text from the last dot, dot included: "x.tar.GZ" gives ".GZ". A null name or a
        // name with no dot gives "".
        return fileName == null || fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
    }

    private String genFileName(MultipartFile file) {
        // Applying getPostfix twice gives the same result as once: ".png" has its dot at index 0,
        // so it comes back unchanged, and "" stays "".
        String postfix = getPostfix(getPostfix(file.getOriginalFilename()));
        // The stem is the generated key, for example key + ".png"; when there is no suffix the
        // name is the bare key.
        return SnowflakeGenerator.generateKey() + postfix;
    }

    private String concatPaths(String... paths) {
        StringBuilder builder = new StringBuilder();
        // The first element is trimmed only on the right, so the leading "/" of an absolute root
        // survives. Middle elements and the last element are trimmed on both sides.
        builder.append(tirmPathRightSplitter(paths[0])).append("/");
        for (int i = 1; i < paths.length - 1; i++) {
            builder.append(tirmPathSplitter(paths[i])).append("/");
        }
        builder.append(tirmPathSplitter(paths[paths.length - 1]));
        return builder.toString();
    }

    /**
     * Strips at most one separator of either kind at each end: "//a\\" gives "/a".
     */
    private String tirmPathSplitter(String path) {
        // start
        String newPath = (path.startsWith("/") || path.startsWith("\\")) ? path.substring(1) : path;
        // end
        return (newPath.endsWith("/") || newPath.endsWith("\\")) ? newPath.substring(0, newPath.length() - 1) : newPath;
    }

    private String tirmPathRightSplitter(String path) {
        // end
        return (path.endsWith("/") || path.endsWith("\\")) ? path.substring(0, path.length() - 1) : path;
    }
}
