package com.prilalix.frame.core.utils;

import com.prilalix.frame.core.exception.FrameException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
 * base64工具类
 */
public class Base64Utils {

    /**
     * 将base64转成文件
     *
     * @param base64 base64字符串
     * @param path   目标文件路径
     */
    public static void write(String base64, String path) {
        // The file is created or truncated. Every failure, including a FrameException from the
        // inner write, is wrapped again here.
        try (OutputStream outputStream = new FileOutputStream(path);) {
            write(base64, outputStream);
        } catch (Exception e) {
            throw FrameException.of("获取输入流失败:" + e.getMessage(), e);
        }
    }

    /**
     * 将base64写入输出流
     *
     * @param base64       base64数据
     * @param outputStream 输出流
     */
    public static void write(String base64, OutputStream outputStream) {
        try {
            // The basic decoder rejects line breaks and URL-safe characters with
            // IllegalArgumentException, which is not caught in this method. The stream is flushed
            // but not closed; the caller owns it.
            byte[] bytes = Base64.getDecoder().decode(base64);
            outputStream.write(bytes);
            outputStream.flush();
        } catch (IOException e) {
            throw FrameException.of("写到输出流失败:" + e.getMessage(), e);
        }
    }

    /**
     * 将文件路径转成base64
     *
     * @param filePath 文件路径
     * @return String 文件的base64数据
     */
    public static String toBase64(String filePath) {
        try (InputStream inputStream = new FileInputStream(filePath);) {
            return toBase64(inputStream);
        } catch (Exception e) {
            throw FrameException.of("转换base64失败:" + e.getMessage(), e);
        }
    }

    /**
     * 将输入流转成base64
     *
     * @param inputStream 输入流
     * @return String 输入流的base64数据
     */
    public static String toBase64(InputStream inputStream) {
        return toBase64(inputStreamToBytes(inputStream));
    }

    /**
     * 将字节数据转成base64
     *
     * @param bytes 字节数据
     * @return String 字节数据的base64数据
     */
    public static String toBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }


    /**
     * 将输入流转成字节数组
     *
     * @param inputStream 输入流
     * @return byte[] 字节数组
     */
    public static byte[] inputStreamToBytes(InputStream inputStream) {
        try {
            // Reads to the end of the stream, whatever available() reports. An empty stream yields
            // an empty array.
            return inputStream.readAllBytes();
        } catch (IOException e) {
            throw FrameException.of("读取数据失败:" + e.getMessage(), e);
        }
    }
}
