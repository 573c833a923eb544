/*
 * Callbacks from a camera preview: the surface's creation, size change and destruction, failures
 * with a code and cause, and every preview frame.
 */
package com.aliyun.identity.platform.camera;

import com.aliyun.identity.base.CameraData;

/**
 * What the camera view reports. Error codes: 100 no camera, 101 open failed, 102 stream failed.
 */
public interface ICameraCallback {
    void onSurfaceCreated();

    void onSurfaceChanged(double previewWidth, double previewHeight);

    void onSurfaceDestroyed();

    void onError(int error, Throwable ex);

    void onPreviewFrame(CameraData data);
}
