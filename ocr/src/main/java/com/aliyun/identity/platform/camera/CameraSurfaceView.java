/*
 * Opens the camera with the chosen facing when the surface is created and releases it when the
 * surface goes, so init and setCameraCallback must come before the view is shown. Each full
 * preview frame is copied into latestFrame and handed on as NV21 CameraData with the sensor
 * rotation. takePhoto builds its bitmap from that copy rather than from a still capture. Errors
 * reach the callback's onError with one of the three codes.
 */
package com.aliyun.identity.platform.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.aliyun.identity.base.CameraData;
import com.aliyun.identity.base.utils.BitmapUtil;

/**
 * Camera preview over android.hardware.Camera. The camera opens when the surface is created; each
 * preview frame goes to the callback as NV21 CameraData, and a photo is the latest preview frame,
 * turned upright.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback, ICameraInterface {
    public static final int ERROR_NO_CAMERA = 100;
    public static final int ERROR_OPEN = 101;
    public static final int ERROR_STREAM = 102;

    private ICameraCallback cameraCallback;
    /**
     * frontCamera, flashOn and previewSize are read when the surface is created. Later changes
     * wait for the next surface, except the flash, which enableTakePhotoFlash sets at once.
     */
    private boolean frontCamera;
    private boolean flashOn;
    private Point previewSize;
    private Camera camera;
    private int rotation;
    private int frameWidth;
    private int frameHeight;
    /**
     * Volatile, so a reader on another thread sees the latest assigned array.
     */
    private volatile byte[] latestFrame;

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * @param frontCamera which camera to open
     * @param flashOn     whether the flash starts on
     * @param previewSize the preview size to ask for, or null for the camera's own
     */
    public void init(Context context, boolean frontCamera, boolean flashOn, Point previewSize) {
        this.frontCamera = frontCamera;
        this.flashOn = flashOn;
        this.previewSize = previewSize;
    }

    public void setCameraCallback(ICameraCallback cameraCallback) {
        this.cameraCallback = cameraCallback;
    }

    public ICameraInterface getCameraInterface() {
        // Null until the camera has opened and again after release, so callers can tell whether
        // camera calls will work.
        return camera != null ? this : null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        int cameraId = findCamera();
        // If no camera has the wanted facing, ERROR_NO_CAMERA is reported and onSurfaceCreated is
        // not called.
        if (cameraId < 0) {
            reportError(ERROR_NO_CAMERA, null);
            return;
        }
        try {
            camera = Camera.open(cameraId);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            rotation = info.orientation;
            Camera.Parameters parameters = camera.getParameters();
            // A size is asked for only when one is given. The size read back afterwards is what
            // the frames really have.
            if (previewSize != null) {
                parameters.setPreviewSize(previewSize.x, previewSize.y);
                camera.setParameters(parameters);
            }
            Camera.Size size = camera.getParameters().getPreviewSize();
            frameWidth = size.width;
            frameHeight = size.height;
            // The sensor orientation from CameraInfo is used both to turn the preview and as the
            // rotation in CameraData and photos.
            camera.setDisplayOrientation(rotation);
            camera.setErrorCallback(new Camera.ErrorCallback() {
                @Override
                public void onError(int error, Camera c) {
                    reportError(ERROR_STREAM, new RuntimeException("camera error " + error));
                }
            });
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera c) {
                    onFrame(data);
                }
            });
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            enableTakePhotoFlash(flashOn);
        } catch (Exception e) {
            // Any failure while opening or starting releases what was opened and reports
            // ERROR_OPEN with the cause.
            releaseCamera();
            reportError(ERROR_OPEN, e);
            return;
        }
        if (cameraCallback != null) {
            cameraCallback.onSurfaceCreated();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera != null && cameraCallback != null) {
            // Reports the upright size: a 1280x720 preview with rotation 90 is reported as
            // 720x1280.
            boolean turned = rotation % 180 != 0;
            cameraCallback.onSurfaceChanged(turned ? frameHeight : frameWidth, turned ? frameWidth : frameHeight);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (cameraCallback != null) {
            cameraCallback.onSurfaceDestroyed();
        }
        releaseCamera();
    }

    /**
     * Returns the first camera index with the wanted facing, or -1 if there is none.
     */
    private int findCamera() {
        int wanted = frontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) {
                return i;
            }
        }
        return -1;
    }

    private void onFrame(byte[] data) {
        // An NV21 frame needs width × height × 3 / 2 bytes, e.g. 460800 for 640x480; shorter
        // arrays are skipped.
        if (data == null || data.length < frameWidth * frameHeight * 3 / 2) {
            return;
        }
        // The copy gives takePhoto a frame that no later callback changes; the callback itself
        // gets the original array.
        latestFrame = data.clone();
        if (cameraCallback != null) {
            cameraCallback.onPreviewFrame(new CameraData(data, frameWidth, frameHeight, rotation));
        }
    }

    private void reportError(int error, Throwable ex) {
        if (cameraCallback != null) {
            cameraCallback.onError(error, ex);
        }
    }

    /** Hands on the latest preview frame, upright; null when no frame has come yet. */
    @Override
    public void takePhoto(ICameraTakePicture callback) {
        byte[] frame = latestFrame;
        Bitmap bitmap = frame == null ? null : BitmapUtil.bytes2Bitmap(frame, frameWidth, frameHeight, BitmapUtil.MODE_NV21);
        // A rotation of 0 keeps the frame as decoded; otherwise, e.g., a 640x480 frame at 90
        // becomes 480x640.
        if (bitmap != null && rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        // Called synchronously, with null when no frame has arrived or decoding gave null.
        callback.onTakenPicture(bitmap);
    }

    @Override
    public void stopCamera() {
        if (camera != null) {
            // The preview callback is cleared before stopping, so no frame arrives after this.
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    public void enableTakePhotoFlash(boolean enable) {
        flashOn = enable;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            // Torch keeps the light on during the preview, since photos are taken from preview
            // frames.
            parameters.setFlashMode(enable ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    public void releaseCamera() {
        if (camera != null) {
            // Clears the callback and stops the preview before release, then nulls the camera so
            // later calls see no camera; a second call does nothing.
            stopCamera();
            camera.release();
            camera = null;
        }
    }
}
