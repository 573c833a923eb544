/*
 * Records every event code the scan service reports in a shared static list, and can hold the
 * thread that calls processImage on the static gate latch until a test counts it down. Every
 * callback answers false.
 */
package com.aliyun.identity.tools;

import android.graphics.Bitmap;

import com.aliyun.identity.base.IDocCallback;
import com.aliyun.identity.base.algorithm.doc.Attr;
import com.aliyun.identity.base.algorithm.doc.Frame;
import com.aliyun.identity.base.algorithm.doc.State;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The debug tool the scan service looks up by class name, present in tests only: it records the
 * events it is given and can hold the processing thread in processImage.
 */
public class DebugToolDocService implements IDocCallback {
    /**
     * Static, so events from every instance land in one list. Being copy-on-write, the callback
     * thread can add while a test thread reads.
     */
    public static final List<Integer> events = new CopyOnWriteArrayList<>();
    public static volatile CountDownLatch gate;

    @Override
    public void preProcess() {
    }

    @Override
    public boolean processImage(Frame frame) {
        // The volatile gate is read once into a local, so a test swapping or clearing it mid-call
        // cannot change which latch is awaited. A null gate means no wait at all.
        CountDownLatch latch = gate;
        if (latch != null) {
            try {
                // An interrupt ends the wait early, and processImage still returns false.
                latch.await();
            } catch (InterruptedException ignored) {
            }
        }
        return false;
    }

    @Override
    public boolean onComplete(Bitmap content, Attr attr) {
        return false;
    }

    @Override
    public boolean onStateUpdated(State state, Attr attr, Map<String, Object> extraInfo) {
        return false;
    }

    @Override
    public boolean onEvent(int eventCode, String message) {
        events.add(eventCode);
        return false;
    }
}
