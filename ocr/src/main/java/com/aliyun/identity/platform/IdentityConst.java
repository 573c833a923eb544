/*
 * Groups the SDK's string constants: the result codes that screens pass to exitFlowVerify, the
 * product code and the document type codes.
 */
package com.aliyun.identity.platform;

/**
 * The SDK's constants: result codes, products and document types.
 */
public class IdentityConst {

    /**
     * Each code's value is its own name, so a code read back from the flow callback can be
     * compared with equals against these.
     */
    public static class CodeConstants {
        public static final String CODE_SUCCESS = "CODE_SUCCESS";
        public static final String CODE_USER_BACK = "CODE_USER_BACK";
        public static final String CODE_OUT_TIME = "CODE_OUT_TIME";
        public static final String CODE_NETWORK_ERROR = "CODE_NETWORK_ERROR";
        public static final String CODE_MISS_KEY_INFO = "CODE_MISS_KEY_INFO";
        public static final String CODE_OCR_ID_TYPE_ERROR = "CODE_OCR_ID_TYPE_ERROR";
        public static final String CODE_OCR_SDK_MAX_TIME_OUT = "CODE_OCR_SDK_MAX_TIME_OUT";
        public static final String CODE_ERROR_CAMERA_NO_FOUND = "CODE_ERROR_CAMERA_NO_FOUND";
        public static final String CODE_ERROR_CAMERA_OPEN_ERROR = "CODE_ERROR_CAMERA_OPEN_ERROR";
        public static final String CODE_ERROR_CAMERA_STREAM_ERROR = "CODE_ERROR_CAMERA_STREAM_ERROR";
    }

    public static class ProductType {
        public static final String PT_EKYC_PRO = "eKYC_PRO";
    }

    /**
     * Document type codes are held as fixed eight-character strings, not numbers, so their leading
     * zeros stay.
     */
    public static class CardType {
        public static final String CT_PASSPORT = "00000001";
        public static final String CT_CHINESE_MAINLAND_CARD = "00000006";
    }
}
