/*
 * Commands to a camera: take a still picture, reported through a callback, or stop.
 */
package com.aliyun.identity.platform.camera;

public interface ICameraInterface {
    void takePhoto(ICameraTakePicture callback);

    void stopCamera();
}
