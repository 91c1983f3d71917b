/*
 * Spring service that sends a base64 image to the remote OCR endpoint chosen by OcrType and parses
 * the reply into an OcrResponse. The request is a sorted map of form fields: type-specific fields,
 * app id, a timestamp in seconds, a random nonce and the image. A signature over all of them is
 * added last. The InputStream overload reads and encodes the bytes, rejects empty input, and then
 * takes the same path.
 */
package com.prilalix.frame.ocr;

import com.prilalix.frame.core.exception.FrameException;
import com.prilalix.frame.core.utils.Base64Utils;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.core.utils.JsonUtils;
import com.prilalix.frame.core.utils.OkHttpUtils;
import com.prilalix.frame.ocr.configuration.OcrProperties;
import com.prilalix.frame.ocr.enums.OcrType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.shiro.crypto.SecureRandomNumberGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Service;

@Service
@EnableConfigurationProperties(OcrProperties.class)
public class OcrSdk {

    private static final Logger log = LoggerFactory.getLogger(OcrSdk.class);

    private final OcrProperties properties;

    public OcrSdk(OcrProperties properties) {
        this.properties = properties;
    }

    public OcrResponse ocr(String base64, OcrType type) {
        // A TreeMap keeps the keys sorted, and sign encodes them in that order.
        TreeMap<String, String> map = new TreeMap<>();
        if (type == OcrType.IDCARD_FRONT || type == OcrType.IDCARD_BACK) {
            map.put("card_type", type.getTencentApiType());
        }
        if (type == OcrType.DRIVER_LICENSE || type == OcrType.DRIVING_LICENSE) {
            // Both licence types call the same endpoint, and this field tells them apart.
            map.put("type", type == OcrType.DRIVING_LICENSE ? "0" : "1");
        }
        map.put("app_id", properties.getAppId());
        map.put("time_stamp", String.valueOf(System.currentTimeMillis() / 1000));
        map.put("nonce_str", new SecureRandomNumberGenerator().nextBytes().toHex());
        map.put("image", base64);
        // sign reads the map before "sign" is put, so the signature covers every other field.
        map.put("sign", sign(map));

        String url = "https://api.ai.qq.com/fcgi-bin/ocr/" + type.getTencentApiName();
        log.info("接口地址:{}", url);
        String body = OkHttpUtils.post(url, map);
        OcrResponse ret = JsonUtils.parse(body, OcrResponse.class);
        // The returned data keeps these two keys, with null values.
        ret.getData().put("frontimage", null);
        ret.getData().put("backimage", null);
        return ret;
    }

    public OcrResponse ocr(InputStream inputStream, OcrType type) {
        byte[] bytes = Base64Utils.inputStreamToBytes(inputStream);
        // An empty stream fails here with the "sys.ocr.emptyData" message key before any request
        // is sent.
        Bizs.assertGt(bytes.length, 0, "sys.ocr.emptyData");
        return ocr(Base64Utils.toBase64(bytes), type);
    }

    /**
     * 图片转换
     */
    private byte[] convertImg(byte[] bytes, String format) {
        // Decodes the bytes with ImageIO and re-encodes them in the given format name; an
        // IOException becomes a FrameException.
        try (InputStream inputStream = new ByteArrayInputStream(bytes)) {
            BufferedImage image = ImageIO.read(inputStream);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            ImageIO.write(image, format, outputStream);
            outputStream.close();
            return outputStream.toByteArray();
        } catch (IOException e) {
            throw FrameException.of("图片转换失败:" + e.getMessage(), e);
        }
    }

    private String sign(TreeMap<String, String> params) {
        String url = OkHttpUtils.encodeParams(params);
        // The sorted parameters are encoded by OkHttpUtils.encodeParams, "&app_key=" and the key
        // are appended, and the MD5 hex of that string is upper-cased.
        return DigestUtils.md5Hex(url + "&app_key=" + properties.getKey()).toUpperCase();
    }
}
