/*
 * Runs OcrSdk on a PNG drawn in memory by image(), which holds one line of text and one id-number
 * line. The tests cover a stream that arrives in two parts, and base64 input for the general, id
 * card front and back, and licence types. They also cover the failure paths: an empty stream
 * throws BizException, while bytes that are not an image come back as a response with a non-zero
 * ret.
 */
package com.prilalix.frame.ocr;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.prilalix.frame.core.exception.BizException;
import com.prilalix.frame.core.utils.Base64Utils;
import com.prilalix.frame.ocr.enums.OcrType;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class OcrSdkTest {
    @Autowired
    private OcrSdk ocrSdk;

    /** 白底黑字的两行 PNG：一行文字、一行身份证号 */
    private static byte[] image() throws Exception {
        // 900 by 220 px leaves room for two lines of 56 pt bold sans-serif at baselines 80 and
        // 180.
        BufferedImage image = new BufferedImage(900, 220, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 900, 220);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 56));
        g.drawString("FRAME OCR TEST", 40, 80);
        g.drawString("110101199003071234", 40, 180);
        // Releases the graphics context before the pixels are encoded.
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    @SuppressWarnings("unchecked")
    void ocrStreamReadsText() throws Exception {
        byte[] image = image();
        // 分两段到达的流：available() 只报第一段
        InputStream stream = new SequenceInputStream(new ByteArrayInputStream(image, 0, 100), new ByteArrayInputStream(image, 100, image.length - 100));
        OcrResponse response = ocrSdk.ocr(stream, OcrType.GENERAL);
        // ret "0" marks success; the text lines are in data's item_list, each with an itemstring.
        assertThat(response.getRet()).isEqualTo("0");
        List<Map<String, Object>> items = (List<Map<String, Object>>) response.getData().get("item_list");
        assertThat(items).extracting(it -> it.get("itemstring")).contains("FRAME OCR TEST");
    }

    @Test
    void idCardAndLicenceTypes() throws Exception {
        String base64 = Base64Utils.toBase64(image());
        OcrResponse front = ocrSdk.ocr(base64, OcrType.IDCARD_FRONT);
        // frontimage and backimage must be present as keys with null values.
        assertThat(front.getData()).containsEntry("id", "110101199003071234")
                .containsEntry("frontimage", null).containsEntry("backimage", null);
        assertThat(ocrSdk.ocr(base64, OcrType.IDCARD_BACK).getData()).containsEntry("frontimage", null);

        // 行驶证 type=0，驾驶证 type=1
        assertThat(ocrSdk.ocr(base64, OcrType.DRIVING_LICENSE).getData()).containsEntry("type", 0);
        assertThat(ocrSdk.ocr(base64, OcrType.DRIVER_LICENSE).getData()).containsEntry("type", 1);
    }

    @Test
    void emptyStreamRefusedAndUnreadableImageAnswered() {
        // An empty stream throws instead of returning a response.
        assertThatThrownBy(() -> ocrSdk.ocr(new ByteArrayInputStream(new byte[0]), OcrType.GENERAL))
                .isInstanceOfSatisfying(BizException.class, e -> assertThat(e.getCode()).isEqualTo("sys.ocr.emptyData"));

        // Non-image bytes do not throw; the service's error arrives as a non-zero ret inside the
        // response.
        OcrResponse response = ocrSdk.ocr(Base64Utils.toBase64("not an image".getBytes()), OcrType.GENERAL);
        assertThat(response.getRet()).isEqualTo("16415");
    }
}
