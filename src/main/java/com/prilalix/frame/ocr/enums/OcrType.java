/*
 * Lists the OCR kinds, each carrying a display text, a value code and a Tencent API name. Swagger
 * descriptions show the text next to the constant name.
 */
package com.prilalix.frame.ocr.enums;

import com.prilalix.frame.jpa.dto.IEnum;

import javax.persistence.Converter;

public enum OcrType implements IEnum {
    /**
     * 身份证正面
     */
    IDCARD_FRONT("身份证正面", "0", "ocr_idcardocr"),
    /**
     * 身份证反面
     */
    IDCARD_BACK("身份证反面", "1", "ocr_idcardocr"),
    /**
     * 银行卡
     */
    CREDIT("银行卡", "2", "ocr_creditcardocr"),
    /**
     * 车牌
     */
    PLATE("车牌", "3", "ocr_plateocr"),
    /**
     * 名片
     */
    BC("名片", "4", "ocr_bcocr"),
    /**
     * 营业执照
     */
    BIZ_LICENSE("营业执照", "5", "ocr_bizlicenseocr"),
    /**
     * 普通文字
     */
    GENERAL("普通文字", "6", "ocr_generalocr"),
    /**
     * 行驶证
     */
    DRIVING_LICENSE("行驶证", "7", "ocr_driverlicenseocr"),
    /**
     * 驾驶证
     */
    DRIVER_LICENSE("驾驶证", "8", "ocr_driverlicenseocr");

    private String text;
    private String value;
    /**
     * DRIVING_LICENSE and DRIVER_LICENSE share one API name and differ only in their value code,
     * as do the two ID card sides.
     */
    private String tencentApiName;

    OcrType(String text, String value, String tencentApiName) {
        this.text = text;
        this.value = value;
        this.tencentApiName = tencentApiName;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String getValue() {
        return value;
    }

    public String getTencentApiName() {
        return tencentApiName;
    }

    /**
     * The API type is the same string as the value code.
     */
    public String getTencentApiType() {
        return getValue();
    }

    /**
     * autoApply makes JPA convert every OcrType entity attribute with this converter, without an
     * annotation on the field.
     */
    @Converter(autoApply = true)
    public static class InnerConverter extends IEnum.InnerConverter<OcrType> {

    }
}
