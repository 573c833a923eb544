/*
 * A scan fragment for the manual-take layout that replaces the camera and OCR callbacks of
 * OcrScanBaseFragment with empty bodies, so the base class's full-screen, flash and camera-error
 * handling does not run here.
 */
package com.aliyun.identity.ocr.ui.fragment;

import android.os.Build;
import android.support.annotation.RequiresApi;

import com.aliyun.identity.base.CameraData;
import com.aliyun.identity.ocr.R;
import com.aliyun.identity.ocr.widget.RectMaskView;
import com.aliyun.identity.platform.IdentityAlertOverlay;
import com.aliyun.identity.platform.camera.CameraSurfaceView;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ManualTakeFragment extends OcrScanBaseFragment {

    @Override
    public void ocrConfig(int pageNo, int scanMaxTime, int scanMaxCount) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.identity_ocr_manual_take;
    }

    /**
     * With no message box, the base onMessageBoxShow still pauses the countdown but shows nothing,
     * and hasShowMessageBox reports false.
     */
    @Override
    public IdentityAlertOverlay getMessageBoxView() {
        return null;
    }

    public void onRetry(int currentTime) {

    }

    @Override
    public void onSurfaceCreated() {

    }

    @Override
    public void onSurfaceChanged(double previewWidth, double previewHeight) {

    }

    @Override
    public void onSurfaceDestroyed() {

    }

    @Override
    public void onError(int code, Throwable ex) {

    }

    @Override
    public void onPreviewFrame(CameraData data) {

    }

    @Override
    public void onBeginDocIndex(int index) {

    }

    @Override
    public void onOCRResultShow() {

    }

    @Override
    public void onPreviewRemove() {

    }


    /**
     * Returning null means the base initView registers no camera callback on a preview.
     */
    @Override
    public CameraSurfaceView getCameraPreview() {
        return null;
    }

    @Override
    public RectMaskView getRectMarkView() {
        return null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }

    @Override
    public void onEndDocIndex(int index) {

    }
}
