/*
 * Names the capture sides: front, back, third, and the 3D front and back.
 */
package com.aliyun.identity.ocr;

/**
 * The side of a document being captured.
 */
public enum OcrType {
    OT_PHOTO_FRONT, OT_PHOTO_BACK, OT_PHOTO_THIRD, OT_PHOTO_FRONT_3D, OT_PHOTO_BACK_3D
}
