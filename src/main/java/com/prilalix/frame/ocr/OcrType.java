/*
 * Kinds of OCR request, each with a display text, a stored value and the remote endpoint name.
 * OcrSdk sends the value as card_type for ID cards. The nested converter, with autoApply set, lets
 * JPA store OcrType attributes through IEnum's conversion.
 */
package com.prilalix.frame.ocr;

import com.prilalix.frame.jpa.ienum.IEnum;

import javax.persistence.Converter;

public enum OcrType implements IEnum {

    /**
     * The two ID card sides share one endpoint, as do the two licence types; OcrSdk separates them
     * through extra request fields.
     */
    IDCARD_FRONT("身份证正面", "0", "ocr_idcardocr"),
    IDCARD_BACK("身份证反面", "1", "ocr_idcardocr"),
    CREDIT("银行卡", "2", "ocr_creditcardocr"),
    PLATE("车牌", "3", "ocr_plateocr"),
    BC("名片", "4", "ocr_bcocr"),
    BIZ_LICENSE("营业执照", "5", "ocr_bizlicenseocr"),
    GENERAL("普通文字", "6", "ocr_generalocr"),
    DRIVING_LICENSE("行驶证", "7", "ocr_driverlicenseocr"),
    DRIVER_LICENSE("驾驶证", "8", "ocr_driverlicenseocr"),
    ;

    private String text;
    private String value;
    private String tencentApiName;

    OcrType(String text, String value, String tencentApiName) {
        this.text = text;
        this.value = value;
        this.tencentApiName = tencentApiName;
    }

    /**
     * Package-private, and returns the same value as getValue.
     */
    String getTencentApiType() {
        return getValue();
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String getValue() {
        return value;
    }

    String getTencentApiName() {
        return tencentApiName;
    }

    @Converter(autoApply = true)
    public static class InnerConverter extends IEnum.InnerConverter<OcrType> {
    }

}
