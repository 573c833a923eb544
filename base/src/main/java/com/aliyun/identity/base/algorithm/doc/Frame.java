/*
 * Carries raw camera bytes with their size, rotation, mode and camera id; every field is public
 * and mutable, so deepCopy is the way to keep a snapshot.
 */
package com.aliyun.identity.base.algorithm.doc;

/**
 * One camera frame for the detector.
 */
public class Frame {
    public byte[] data;
    public int width;
    public int height;
    public int rotation;
    public int frameMode;
    public int cameraId;

    public Frame(byte[] data, int width, int height, int rotation, int frameMode, int cameraId) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.frameMode = frameMode;
        this.cameraId = cameraId;
    }

    /**
     * Clones the byte array, with null staying null, so later writes to the source buffer leave
     * the copy untouched.
     */
    public Frame deepCopy() {
        return new Frame(data == null ? null : data.clone(), width, height, rotation, frameMode, cameraId);
    }
}
