/*
 * Defines the contract between an OCR UI component and its host: an IDTCallBack is passed in
 * through setIDTCallBack, and its methods carry captured document data, responses, feedback
 * images, button actions and countdown control. OcrInputContent packages one capture.
 */
package com.aliyun.identity.ocr.ui;

import android.graphics.RectF;

import com.aliyun.identity.base.api.IDTUICallBack;

import java.util.List;

public interface IOcrFragment extends IDTUICallBack {

    interface IDTCallBack {
        boolean onDocContentGet(OcrInputContent ocrInputContent);
        boolean onRequestCountOverLimit();

        void sendResponse(String response);

        List<byte[]> getFeedBackImage();

        void onReTakeClick();

        void onDocConfirm();

        void onClose();

        void onCountDownClear();

        void onCountDownPause();

        void onCountDownResume();
    }

    class OcrInputContent {
        byte[] bitmap;
        RectF docROI;
        int width;
        int height;

        /**
         * Stores the array and RectF references as given, so later changes made by the caller show
         * through the getters.
         */
        public OcrInputContent(byte[] bitmap, RectF docROI, int width, int height) {
            this.bitmap = bitmap;
            this.docROI = docROI;
            this.width = width;
            this.height = height;
        }

        public byte[] getBitmap() {
            return bitmap;
        }

        public RectF getDocROI() {
            return docROI;
        }

        public int getWidth() {
            return width;
        }

        /**
         * Width and height can be changed after construction, but the image bytes and region
         * cannot be replaced.
         */
        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }

    void setIDTCallBack(IDTCallBack idtCallBack);
}
