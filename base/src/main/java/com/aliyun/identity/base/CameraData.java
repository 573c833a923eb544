/*
 * Bundles a preview buffer with the numbers needed to read it; size and rotation are fixed once
 * built, while the public byte array reference can still be replaced.
 */
package com.aliyun.identity.base;

/**
 * One camera preview frame: NV21 bytes with their size and the rotation that makes them upright.
 */
public class CameraData {
    /**
     * For NV21 the array holds width*height bytes of Y and half as many of chroma, e.g. 460800
     * bytes for 640x480.
     */
    public byte[] nv21;
    private final int colorWidth;
    private final int colorHeight;
    private final int rotateAngle;

    public CameraData(byte[] nv21, int colorWidth, int colorHeight, int rotateAngle) {
        this.nv21 = nv21;
        this.colorWidth = colorWidth;
        this.colorHeight = colorHeight;
        this.rotateAngle = rotateAngle;
    }

    public int getColorWidth() {
        return colorWidth;
    }

    public int getColorHeight() {
        return colorHeight;
    }

    public int getRotateAngle() {
        return rotateAngle;
    }
}
