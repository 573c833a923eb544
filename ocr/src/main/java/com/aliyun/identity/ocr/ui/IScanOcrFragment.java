/*
 * Calls through which the scan flow configures its capture fragment and tells it about each page
 * and about results.
 */
package com.aliyun.identity.ocr.ui;

/**
 * A capture fragment's part in the scan flow.
 */
public interface IScanOcrFragment {
    void ocrConfig(int pageNo, int scanMaxTime, int scanMaxCount);

    void onBeginDocIndex(int index);

    void onEndDocIndex(int index);

    void onOCRResultShow();

    void onPreviewRemove();
}
