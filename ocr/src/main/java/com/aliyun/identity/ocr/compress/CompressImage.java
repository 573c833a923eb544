/*
 * A compression job: compress() starts it, and CompressListener hears whether it succeeded.
 */
package com.aliyun.identity.ocr.compress;

public interface CompressImage {

    void compress();

    interface CompressListener {
        void onCompressSuccess(String originalPath, String compressPath);

        void onCompressFailed(String compressPath, String msg);
    }
}
