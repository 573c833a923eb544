/*
 * Runnable that passes its frame to native document processing; the public frame field lets one
 * instance be reused for later frames.
 */
package com.aliyun.identity.service.ocr;

import com.aliyun.identity.base.algorithm.doc.Frame;

class IDOCRunnable implements Runnable {
    public Frame frame;
    private static final String TAG = "IdentityRunnable";
    IDOCRunnable(Frame frame) {
        this.frame = frame;
    }

    @Override
    public void run() {
        IdentityDoc.processImage(frame);
    }
}
