/*
 * Sends an image to Tencent AI's OCR HTTP endpoints and parses the JSON reply into an OcrResponse.
 * The stream variant reads the bytes, requires them to be non-empty and base64-encodes them for
 * the string variant. When the reply's ret is 16415, it retries after re-encoding the original
 * image as JPEG, then as PNG. The string variant builds a sorted parameter map, signs it with an
 * MD5 over the encoded parameters plus the app key, and posts it as a form.
 */
package com.prilalix.frame.ocr;

import com.prilalix.frame.core.FrameException;
import com.prilalix.frame.core.utils.Base64Utils;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.core.utils.JsonUtils;
import com.prilalix.frame.core.utils.OkHttpUtils;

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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Service;

@Service
@EnableConfigurationProperties(OcrProperties.class)
public class OcrService {
    private static final Logger log = LoggerFactory.getLogger(OcrService.class);

    @Autowired
    private OcrProperties properties;

    /**
     * 识别
     */
    public OcrResponse ocr(String base64, OcrType type) {
        // The TreeMap keeps keys in ascending order, and the signature is computed over the
        // parameters encoded in that order.
        TreeMap<String, String> map = new TreeMap<>();
        if (type == OcrType.IDCARD_FRONT || type == OcrType.IDCARD_BACK) {
            map.put("card_type", type.getTencentApiType());
        }
        // Both licence types share one endpoint, told apart by type: "0" 行驶证, "1" 驾驶证.
        if (type == OcrType.DRIVER_LICENSE || type == OcrType.DRIVING_LICENSE) {
            map.put("type", type == OcrType.DRIVING_LICENSE ? "0" : "1");
        }
        map.put("app_id", properties.getAppId());
        // Seconds since the epoch: 1700000000123 ms becomes "1700000000".
        map.put("time_stamp", String.valueOf(System.currentTimeMillis() / 1000));
        // A fresh random hex nonce makes two identical requests carry different signatures.
        map.put("nonce_str", new SecureRandomNumberGenerator().nextBytes().toHex());
        map.put("image", base64);
        // Signing comes after every other parameter is in place, and the sign entry is added only
        // afterwards, so it is never part of its own digest input.
        map.put("sign", sign(map));
        String url = "https://api.ai.qq.com/fcgi-bin/ocr/" + type.getTencentApiName();
        log.info("接口地址:{}", url);
        String body = OkHttpUtils.post(url, map);
        OcrResponse ret = JsonUtils.parse(body, OcrResponse.class);
        // The frontimage and backimage entries are overwritten with null before the response is
        // returned.
        ret.getData().put("frontimage", null);
        ret.getData().put("backimage", null);
        return ret;
    }

    /**
     * 识别
     */
    public OcrResponse ocr(InputStream inputStream, OcrType type) {
        byte[] bytes = Base64Utils.inputStreamToBytes(inputStream);
        // An empty stream fails with sys.ocr.emptyData before any request is sent.
        Bizs.assertGt(bytes.length, 0, "sys.ocr.emptyData");
        OcrResponse response = ocr(Base64Utils.toBase64(bytes), type);
        // 16415: 图片无法识别，依次尝试转换为jpg、png后重试
        if ("16415".equals(response.getRet())) {
            log.warn("无法识别图片，尝试转换格式:jpg");
            byte[] jpg = convertImg(bytes, "jpg");
            response = ocr(Base64Utils.toBase64(jpg), type);
            if ("16415".equals(response.getRet())) {
                log.warn("无法识别图片，尝试转换格式:png");
                // This conversion starts from the original bytes, not from the JPEG produced
                // above.
                byte[] png = convertImg(bytes, "png");
                response = ocr(Base64Utils.toBase64(png), type);
            }
        }
        return response;
    }


    private byte[] convertImg(byte[] bytes, String format) {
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
        // Uppercase hex MD5 of the encoded parameters followed by "&app_key=" and the key; the key
        // enters only the digest input and is never sent.
        return DigestUtils.md5Hex(url + "&app_key=" + properties.getKey()).toUpperCase();
    }
}
