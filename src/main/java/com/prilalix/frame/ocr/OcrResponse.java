package com.prilalix.frame.ocr;

import java.util.Map;

import lombok.Data;

/**
 * 腾讯AI开放平台OCR接口的返回
 */
@Data
public class OcrResponse {

    /**
     * 返回码，0为成功
     */
    private String ret;

    /**
     * 返回信息
     */
    private String msg;

    /**
     * 识别结果
     */
    private Map<String, Object> data;
}
