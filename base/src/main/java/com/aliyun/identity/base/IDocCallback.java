/*
 * The owner's side of a scan service: a hook before processing, one call per frame, the finished
 * picture with its corners, state updates with extra data, and numbered events.
 */
package com.aliyun.identity.base;

import android.graphics.Bitmap;

import com.aliyun.identity.base.algorithm.doc.Attr;
import com.aliyun.identity.base.algorithm.doc.Frame;
import com.aliyun.identity.base.algorithm.doc.State;

import java.util.Map;

/**
 * Listener of a document scan service.
 */
public interface IDocCallback {
    void preProcess();

    boolean processImage(Frame frame);

    boolean onComplete(Bitmap content, Attr attr);

    boolean onStateUpdated(State state, Attr attr, Map<String, Object> extraInfo);

    boolean onEvent(int eventCode, String message);
}
