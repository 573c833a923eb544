/*
 * Holds the service's code and fields as public members. Each predicate calls equals on one
 * constant with the code, so a null or unknown code makes all four return false, and at most one
 * of them can be true.
 */
package com.aliyun.identity.platform.model;

import java.util.Map;

/**
 * The recognition service's answer for one side: its result code and, on success, the fields read
 * from the card.
 */
public class IDCardOcrResult {
    public static final String OCR_SUCCESS = "OCR_SUCCESS";
    public static final String OCR_TYPE_ERROR = "OCR_TYPE_ERROR";
    public static final String OCR_ERROR = "OCR_ERROR";
    public static final String OCR_PICTURE_QUALITY_NOT_GOOD = "OCR_PICTURE_QUALITY_NOT_GOOD";

    public String resultCode;
    public Map<String, Object> ocrResult;

    public boolean isOCRSuccess() {
        return OCR_SUCCESS.equals(resultCode);
    }

    public boolean isOCRTypeError() {
        return OCR_TYPE_ERROR.equals(resultCode);
    }

    public boolean isOCRError() {
        return OCR_ERROR.equals(resultCode);
    }

    public boolean isOCRPictureQualityNotGood() {
        return OCR_PICTURE_QUALITY_NOT_GOOD.equals(resultCode);
    }
}
