/*
 * Adds camera handling to the OCR base fragment: it listens to the subclass's preview, records the
 * preview size, switches the flash and its icon, and turns camera errors into a message box whose
 * confirm sends an error code. Laying out the preview needs both a nonzero size and window focus.
 * Since onSurfaceChanged and onWindowFocusChanged may come in either order, both call
 * fullScreenCameraView, and the later call gets past its check. The focus listener is added with
 * each onCreateView and removed in onDestroyView.
 */
package com.aliyun.identity.ocr.ui.fragment;

import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.aliyun.identity.base.CameraData;
import com.aliyun.identity.base.api.IDTUICallBack;
import com.aliyun.identity.base.log.xLogger;
import com.aliyun.identity.ocr.R;
import com.aliyun.identity.ocr.ui.IScanOcrFragment;
import com.aliyun.identity.ocr.widget.RectMaskView;
import com.aliyun.identity.platform.IdentityConst;
import com.aliyun.identity.platform.camera.CameraSurfaceView;
import com.aliyun.identity.platform.camera.ICameraCallback;
import com.aliyun.identity.platform.camera.ICameraInterface;
import com.aliyun.identity.platform.camera.utils.DisplayUtil;
import com.aliyun.identity.platform.log.RecordLevel;
import com.aliyun.identity.platform.log.RecordService;

/**
 * ocr base class, used to manage the camera life cycle and provide some interfaces
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class OcrScanBaseFragment extends OcrBaseFragment implements ICameraCallback, ViewTreeObserver.OnWindowFocusChangeListener, IScanOcrFragment {
    /**
     * switchFlash and onPreviewRemove use this field and do nothing while it is null; the other
     * methods ask getCameraPreview() instead.
     */
    protected CameraSurfaceView cameraPreviewView = null;

    /**
     * Both stay 0.0 until onSurfaceChanged, and while either is zero fullScreenCameraView stops
     * early.
     */
    protected double cameraPreviewWidth = 0.0;
    protected double cameraPreviewHeight = 0.0;
    /**
     * Only ever set to true in this class, on a focus gain.
     */
    protected boolean hasFocus;
    /**
     * The flash state last requested; preFlashEnable is the state re-applied on each surface
     * change.
     */
    protected boolean isFlashEnabled = false;
    protected boolean preFlashEnable = false;


    public abstract CameraSurfaceView getCameraPreview();

    public abstract RectMaskView getRectMarkView();


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (mRootView != null) {
            // Added once per created view and matched by the removal in onDestroyView; skipped
            // when inflation failed.
            mRootView.getViewTreeObserver().addOnWindowFocusChangeListener(this);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cached root is shown again by the next onCreateView, which adds the listener anew.
        if (mRootView != null) {
            mRootView.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
        }
    }

    @Override
    public void initView() {
        // Registers this fragment for the surface, frame and error callbacks of the subclass's
        // preview, when there is one.
        CameraSurfaceView cameraSurfaceView = getCameraPreview();
        if (cameraSurfaceView != null) {
            cameraSurfaceView.setCameraCallback(this);
        }

        // The close and flash buttons are optional in a layout; a missing one is simply not wired.
        FrameLayout imgClose = findViewById(R.id.fl_close);
        if (null != imgClose) {
            imgClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBackMessageBox();
                }
            });
        }

        FrameLayout imgLight = findViewById(R.id.fl_flash);
        if (null != imgLight) {
            imgLight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFlashClick();
                }
            });
        }
    }

    /**
     * Flips the flag before switchFlash runs, so with no cameraPreviewView the flag still changes
     * while the camera and the icon do not.
     */
    protected void onFlashClick() {
        isFlashEnabled = !isFlashEnabled;
        switchFlash(isFlashEnabled);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // A loss of focus is ignored, so the preview is not laid out again then.
        if (hasFocus) {
            this.hasFocus = true;
            fullScreenCameraView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the root, preview and mask 400 ms after resuming. The Runnable reads the views
        // only when it runs, so any that are null by then are skipped.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 重绘rootview
                View rootView = mRootView;
                if (rootView != null) {
                    rootView.invalidate();
                }

                // 重绘预览和遮罩view
                CameraSurfaceView cameraPreviewView = getCameraPreview();
                if (cameraPreviewView != null) {
                    cameraPreviewView.invalidate();
                }
                RectMaskView rectMarkView = getRectMarkView();
                if (rectMarkView != null) {
                    rectMarkView.invalidate();
                }
            }
        }, 400);
    }

    /**
     * 全屏显示camerview
     */
    protected boolean fullScreenCameraView() {
        // The call that arrives before both size and focus are known returns false, and the later
        // one proceeds.
        if (cameraPreviewHeight == 0.0 || cameraPreviewWidth == 0.0 || !hasFocus) {
            Log.e("AntTest", "fullScreenCameraView directly end with cameraPreviewHeight: " + cameraPreviewHeight
                    + " cameraPreviewWidth:" + cameraPreviewWidth + " hasFocus:" + hasFocus);
            return false;
        }
        CameraSurfaceView cameraPreviewView = getCameraPreview();
        if (cameraPreviewView == null) {
            return false;
        }

        corpCenterCameraView();

        corpMaskShadowView();

        return true;
    }

    private void corpMaskShadowView() {
    }

    private void corpCenterCameraView() {
        CameraSurfaceView cameraPreviewView = getCameraPreview();
        if (cameraPreviewView == null) {
            return;
        }
        // 预览view的父对象
        View parentRelativeLayout = (View) cameraPreviewView.getParent();
        if (parentRelativeLayout == null) {
            return;
        }
    }

    @Override
    public void onSurfaceCreated() {
        xLogger.d("onSurfaceCreated");
    }

    @Override
    public void onSurfaceChanged(double previewWidth, double previewHeight) {
        xLogger.d("onSurfaceChanged, previewWidth=" + previewWidth + " previewHeight=" + previewHeight);

        cameraPreviewWidth = previewWidth;
        cameraPreviewHeight = previewHeight;
        if (cameraPreviewHeight == 0.0 || cameraPreviewWidth == 0.0) {
            // A zero width or height replaces both values with the screen size: a 0x720 report on
            // a 1080x2340 screen becomes 1080x2340, not 1080x720.
            Point metrics = DisplayUtil.getScreenMetrics(requireActivity());
            cameraPreviewWidth = metrics.x;
            cameraPreviewHeight = metrics.y;
        }

        fullScreenCameraView();

        // Re-applies preFlashEnable on every surface change, which also overwrites isFlashEnabled
        // when cameraPreviewView is set.
        switchFlash(preFlashEnable);
    }

    @Override
    public void onSurfaceDestroyed() {
        xLogger.d("onSurfaceDestroyed");
        // Turns the flash off and clears isFlashEnabled, but leaves preFlashEnable as it is, so
        // the next onSurfaceChanged restores that choice.
        switchFlash(false);
    }

    @Override
    public void onError(int code, Throwable ex) {
        String resCode = null;
        // The camera's three error codes map to SDK result codes. Any other code becomes a
        // descriptive string, which is used both as the response and as the dialog config key.
        switch (code) {
            case CameraSurfaceView.ERROR_OPEN:
                resCode = IdentityConst.CodeConstants.CODE_ERROR_CAMERA_OPEN_ERROR;
                break;
            case CameraSurfaceView.ERROR_NO_CAMERA:
                resCode = IdentityConst.CodeConstants.CODE_ERROR_CAMERA_NO_FOUND;
                break;
            case CameraSurfaceView.ERROR_STREAM:
                resCode = IdentityConst.CodeConstants.CODE_ERROR_CAMERA_STREAM_ERROR;
                break;
            default:
                resCode = "unkown Camera Code =>" + code;
                break;
        }
        String errorMessage = "";
        if (null != ex) {
            errorMessage = Log.getStackTraceString(ex);
        }
        // Logs the raw camera code with the full stack trace of ex, or an empty string when ex is
        // null.
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "ocrCamera",
                new String[]{"onError", String.valueOf(code),
                        "errMsg", errorMessage});

        // resCode is assigned in several branches, so it is not effectively final; this copy lets
        // the anonymous callback read it.
        final String finalResCode = resCode;
        // The null cancel text makes this a single-button box.
        onMessageBoxShow(requireActivity().getResources().getString(R.string.identity_ocr_message_box_title_camera_open_fail),
                requireActivity().getResources().getString(R.string.identity_aug_ocr_message_box_message_reopen),
                requireActivity().getResources().getString(R.string.identity_ocr_alert_ok_text),
                null,
                resCode, new IDTUICallBack.MessageBoxCallBack() {
                    @Override
                    public void onOK() {
                        callBack.sendResponse(finalResCode);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    @Override
    public void onPreviewFrame(CameraData data) {
        // 这里接受预览回传的数据
    }

    /**
     * 切换闪光灯
     *
     * @param bEnable
     */
    public void switchFlash(boolean bEnable) {
        // Updates the flag, the camera flash and the icon together, but only while the preview
        // field is set; otherwise nothing changes.
        if (null != cameraPreviewView) {
            isFlashEnabled = bEnable;
            cameraPreviewView.enableTakePhotoFlash(bEnable);

            ImageView imgLightReal = findViewById(R.id.identity_ocr_img_comm_light_real);

            if (null != imgLightReal) {
                if (isFlashEnabled) {
                    imgLightReal.setImageResource(R.drawable.identity_ocr_img_comm_floodlight_open);
                } else {
                    imgLightReal.setImageResource(R.drawable.identity_ocr_img_comm_floodlight_close);
                }
            }
        }
    }

    @Override
    public void ocrConfig(int pageNO, int refreshTime, int retryCount) {
    }

    @Override
    public void onBeginDocIndex(int index) {
    }

    @Override
    public void onEndDocIndex(int index) {
    }

    @Override
    public void onOCRResultShow() {

        CameraSurfaceView cameraPreviewView = getCameraPreview();
        ICameraInterface cameraInterface = null;
        if (null != cameraPreviewView) {
            cameraInterface = cameraPreviewView.getCameraInterface();
        }

        // Stops the preview once the result is shown; any Throwable from stopping is swallowed so
        // showing the result goes on.
        if (null != cameraInterface) {
            // 关掉预览
            try {
                cameraInterface.stopCamera();
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public void onPreviewRemove() {
        // Detaches the preview from its parent when it has one, casting that parent to ViewGroup.
        if (null != cameraPreviewView) {
            if (null != cameraPreviewView.getParent()) {
                ViewGroup viewGroup = (ViewGroup) cameraPreviewView.getParent();
                viewGroup.removeView(cameraPreviewView);
            }
        }
    }
}
