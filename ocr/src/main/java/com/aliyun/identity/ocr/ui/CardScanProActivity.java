/*
 * For each document side in turn, takes a picture by manual shot, album or auto scan, crops it to
 * the on-screen mask, uploads it to OSS, has the OCR service read it and stores the results in
 * IdentityCenter. Network results and timers return as uiHandler messages; its callback counts
 * failures in ocrRetryCnt, raises retry or exit dialogs through showMessageBox and, after a
 * success, blinks the scan view and advances currentOcrIndex. initUI, run on window focus, lays
 * out the mask, writes its corners into rectPoints and only then creates the doc service that
 * reads them.
 */
package com.aliyun.identity.ocr.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.identity.base.BaseIdentityDocService;
import com.aliyun.identity.base.CameraData;
import com.aliyun.identity.base.IDocCallback;
import com.aliyun.identity.base.algorithm.doc.Attr;
import com.aliyun.identity.base.algorithm.doc.Frame;
import com.aliyun.identity.base.algorithm.doc.State;
import com.aliyun.identity.base.api.IdentityServiceManager;
import com.aliyun.identity.base.blog.CryptoManager;
import com.aliyun.identity.base.log.xLogger;
import com.aliyun.identity.ocr.IdentityScanView;
import com.aliyun.identity.ocr.OcrType;
import com.aliyun.identity.ocr.R;
import com.aliyun.identity.ocr.compress.CompressConfig;
import com.aliyun.identity.ocr.compress.CompressImage;
import com.aliyun.identity.ocr.compress.CompressImageImpl;
import com.aliyun.identity.ocr.widget.RectMaskTrapView;
import com.aliyun.identity.ocr.widget.RectMaskView;
import com.aliyun.identity.platform.IdentityAlertOverlay;
import com.aliyun.identity.platform.IdentityCenter;
import com.aliyun.identity.platform.IdentityConst;
import com.aliyun.identity.platform.IdentityInnerParams;
import com.aliyun.identity.platform.IntlFaceBaseActivity;
import com.aliyun.identity.platform.SystemLoadingOverlay;
import com.aliyun.identity.platform.api.IdentityOcrInfo;
import com.aliyun.identity.platform.camera.CameraSurfaceView;
import com.aliyun.identity.platform.camera.ICameraCallback;
import com.aliyun.identity.platform.camera.ICameraInterface;
import com.aliyun.identity.platform.camera.ICameraTakePicture;
import com.aliyun.identity.platform.config.OSSConfig;
import com.aliyun.identity.platform.log.RecordLevel;
import com.aliyun.identity.platform.log.RecordService;
import com.aliyun.identity.platform.model.IDCardOcrProResult;
import com.aliyun.identity.platform.model.IDCardOcrResult;
import com.aliyun.identity.platform.network.IdentityOcrCallback;
import com.aliyun.identity.platform.network.NetworkPresenter;
import com.aliyun.identity.platform.network.OssClientHelper;
import com.aliyun.identity.platform.utils.CustomConfigUtil;
import com.aliyun.identity.platform.utils.MiscUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 拍照UI界面
 */
public class CardScanProActivity extends IntlFaceBaseActivity implements ICameraCallback, IDocCallback {
    private static final String TAG = "CardScanActivity";
    private IdentityScanView identityScanView;
    private RectMaskView rectMaskView = null;
    private RectMaskTrapView rectMaskTrapView = null;
    private CameraSurfaceView mCameraSurfaceView;
    /**
     * Looked up again by initScanOcrService each time initUI runs on window focus. When the lookup
     * gives null, switchOcrAutoScan only shows a toast and processImage passes no frames on.
     */
    BaseIdentityDocService baseIdentityDocService;
    SystemLoadingOverlay systemLoadingOverlay = null;
    /**
     * Found in init; showLoadingOverlay shows or hides it, and switchOCRType hides it whenever a
     * side starts over.
     */
    FrameLayout loadingFrame = null;
    /**
     * Reset in onCreate; finish(String) reports the milliseconds since then and onDestroy reports
     * the seconds.
     */
    private long startTime = System.currentTimeMillis();

    /**
     * Type parts for MiscUtil.genOssFileName in onClickSubmitPhoto. Each goes with one upload slot
     * there: face 1, face_3d 10, origin 5, back 2, third 11, back_3d 20.
     */
    private final String OSS_FILE_TYPE_OCRIDFACE = "ocridface";
    private final String OSS_FILE_TYPE_OCRIDFACE_3D = "ocridface_3d";
    private final String OSS_FILE_TYPE_OCRIDORIGIN = "ocridorigin";
    private final String OSS_FILE_TYPE_OCRIDBACK = "ocridback";
    private final String OSS_FILE_TYPE_OCRIDTHRID = "ocridthrid";
    private final String OSS_FILE_TYPE_OCRIDBACK_3D = "ocridback_3d";

    /**
     * Side being captured. onCreate sets it from getCurrentOcrType and switchOCRType changes it;
     * it picks the mask, the tips, the upload slot, the OCR side type and the IdentityCenter
     * setters used for the result.
     */
    private OcrType ocrType = OcrType.OT_PHOTO_FRONT;
    /**
     * Copy of IdentityCenter's doc type made in onCreate, with null turned into an empty string so
     * the equals checks work. getScanMaskPicture and setHolePicture read this copy, while
     * getScanMaskTips asks IdentityCenter again.
     */
    private String docType = "";
    /**
     * Zero-based position in the side sequence. onMessageBlink raises it after each success and
     * compares it with getDocPageTotalNum; onDestroy sets it back to 0.
     */
    private int currentOcrIndex = 0;
    /**
     * Mask corners as fractions of the camera view, x then y for top-left, top-right, bottom-right
     * and bottom-left. corpMaskShadowView fills it and configDocConfig hands it to the doc service
     * under "points".
     */
    private float[] rectPoints = new float[8];
    /**
     * Holds NONE, MANUAL or SCAN. onPreviewFrame and initOcrTypeWayUI compare it with ==, which
     * matches because the assignments in this class use these static strings themselves.
     */
    public String currentDocInputMode = NONE;//当前识别方式：NONE、拍照或扫描
    public static String NONE = "NONE";
    public static String MANUAL = "shoot"; //"拍照"
    public static String SCAN = "scan"; //"扫描"
    /**
     * Failures left for the current side. Set to MAX_ERROR_TIMES in onCreate and for each new
     * side; uiHandler lowers it on OCR error, type error, scan timeout and poor quality, and once
     * it is below zero every further message goes to showOutTimeMsgBox instead of its own handler.
     */
    private int ocrRetryCnt = 0;   //OCR 剩余重试次数
    /**
     * Start of the 120 s budget; navigatePage passes what is left of it to the result page. Unlike
     * startTime it is not reset in onCreate.
     */
    private long sdkStartTime = System.currentTimeMillis();    //SDK开始时间

    /**
     * Full camera or album picture of the current side; switchOCRType clears it. It is stored in
     * IdentityCenter as the side's full bitmap.
     */
    private Bitmap ocrPhotoTakenPicture = null;
    /**
     * Mask crop scaled to at most the configured width, 480 px by default. This is what is
     * uploaded, sent to OCR and stored as the side's ROI bitmap.
     */
    private Bitmap ocrCropBitmap = null;
    /**
     * Whole picture scaled to at most the configured width, 640 px by default, uploaded to slot 5
     * for a camera-taken front. For album photos all three bitmap fields point to the same bitmap.
     */
    private Bitmap ocrOriginBitmap = null;


    private LinearLayout ll_auto_scan_take = null;
    private ImageView identity_ocr_btn_take_auto = null;
    private ImageView identity_ocr_auto_phone_bg = null;
    private ImageView identity_ocr_btn_take_photo = null;
    private TextView identity_ocr_auto_take_tips = null;

    //页面状态
    protected int pageStatus = STATUS_INIT;
    /**
     * Values for pageStatus, which onCreate, onPause and onStop set.
     */
    public static final int STATUS_INIT = 0;
    public static final int STATUS_PAUSE = 1;
    public static final int STATUS_STOP = 2;
    /**
     * Pixel margin used by showAutoPicture when placing the cut of an auto-scan result: taken off
     * x, and added to y scaled by the integer ratio of height to width.
     */
    public static final int CROPPED_DIFF = 10;

    //动画播放过程中不在解析帧
    private AtomicBoolean isVerify = new AtomicBoolean(false);
    protected boolean isFlashEnabled = false;

    // 是否选择了相册照片
    private boolean isVerifyAlbumPhoto = false;
    /**
     * Set when showMessageBox opens a dialog and cleared when one of its buttons is answered.
     * While it is set, further showMessageBox calls log the appearance and return, so a second
     * dialog does not replace the first.
     */
    private boolean isShowMessageBox = false;


    //===================消息定义=========================//
    private final int UI_CARD_MSG_BASE = 1000;
    /**
     * Message codes handled by uiHandler. Four of them lower ocrRetryCnt before their dialog
     * opens: OCR error, type error, scan timeout and poor picture quality.
     */
    private final int UI_OCR_SCAN_BLINK = UI_CARD_MSG_BASE + 5;
    private final int UI_OCR_ERROR_CODE = UI_CARD_MSG_BASE + 7;//退出错误代码
    private final int UI_OCR_PHOTO_OSS_UPLOAD_ERROR = UI_CARD_MSG_BASE + 8;
    private final int UI_OCR_PHOTO_OSS_UPLOAD_SUCCESS = UI_CARD_MSG_BASE + 9;
    private final int UI_OCR_PHOTO_IDENTITY_OCR_NET_ERROR = UI_CARD_MSG_BASE + 10;
    private final int UI_OCR_PHOTO_IDENTITY_OCR_ERROR = UI_CARD_MSG_BASE + 11;
    private final int UI_OCR_PHOTO_IDENTITY_OCR_SUCCESS = UI_CARD_MSG_BASE + 12;
    private final int UI_OCR_SDK_MAX_TIME_OUT = UI_CARD_MSG_BASE + 13;
    private final int UI_OCR_ID_TYPE_ERROR = UI_CARD_MSG_BASE + 15;
    private final int UI_OCR_ID_OPERATION_TIME_OUT = UI_CARD_MSG_BASE + 16;
    private final int UI_OCR_ID_PICTURE_QUALITY_NOT_GOOD = UI_CARD_MSG_BASE + 17;

    /**
     * Request codes matched in onActivityResult and onRequestPermissionsResult.
     */
    private final int OPEN_ALBUM_REQUEST_CODE = 2000;
    private final int DYNAMIC_PERMISSION_REQUEST_CODE = 3000;


    /**
     * Network callbacks and timers report here by message code, so dialogs and view changes run on
     * the thread that built the activity, the main thread. Returning false leaves the message to
     * the Handler's own empty handleMessage.
     */
    public Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Log.d(TAG, "handleMessage ocrRetryCnt:" + ocrRetryCnt + "   message.what:" + message.what);
            // Checked before dispatch, so the message that drives the count below zero still shows
            // its own dialog, and the next message of any kind, even a success or an error exit,
            // goes to showOutTimeMsgBox. Example with MAX_ERROR_TIMES 2: three failures give 1, 0,
            // -1; the third shows its retry dialog, and whatever comes next does not run.
            if (ocrRetryCnt < 0) {
                //重试次数用尽
                showOutTimeMsgBox();
                return false;
            }

            int msgType = message.what;
            if (UI_OCR_SCAN_BLINK == msgType) {
                onMessageBlink();
            } else if (UI_OCR_ERROR_CODE == msgType) {
                //错误代码退出
                onMessageErrorCode(message);
            } else if (UI_OCR_PHOTO_OSS_UPLOAD_ERROR == msgType) {
                // Even a failed upload goes on to OCR, with the retry flag set; the request
                // carries the crop bytes in either case.
                onMessageOSSSuccess(true);
            } else if (UI_OCR_PHOTO_OSS_UPLOAD_SUCCESS == msgType) {
                onMessageOSSSuccess(false);
            } else if (UI_OCR_PHOTO_IDENTITY_OCR_NET_ERROR == msgType) {
                onMessageOCRNetError();
            } else if (UI_OCR_PHOTO_IDENTITY_OCR_ERROR == msgType) {
                ocrRetryCnt--;
                onMessageOCRError();
            } else if (UI_OCR_PHOTO_IDENTITY_OCR_SUCCESS == msgType) {
                onMessageOCRSuccess();
            } else if (UI_OCR_SDK_MAX_TIME_OUT == msgType) {
                onMessageSdkMaxTimeout();
            } else if (UI_OCR_ID_TYPE_ERROR == msgType) {
                ocrRetryCnt--;
                onMessageOCRTypeError();
            } else if (UI_OCR_ID_OPERATION_TIME_OUT == msgType) {
                ocrRetryCnt--;
                onMessageOcrScanTimeOut();
            } else if (UI_OCR_ID_PICTURE_QUALITY_NOT_GOOD == msgType){
                ocrRetryCnt--;
                onMessageOCRPictureQualityNotGood();
            }

            return false;
        }
    });
    /**
     * Built in onCreate from the identity-key-public.key asset and dropped in onDestroy. When
     * ismEncUp() is true, picture bytes are encrypted before the upload and again before the OCR
     * request.
     */
    private CryptoManager cryptoManager;

    /**
     * Runs 300 ms after an OCR success. It moves to the next side or, after the last one, ends the
     * flow; a front success with two pages leaves index 1 and restarts capture for the side at
     * index 1.
     */
    private void onMessageBlink() {
        //有可能在卡正反面闪屏引导时退出了
        currentOcrIndex++;
        int docPageTotalNum = IdentityCenter.getInstance().getDocPageTotalNum();
        // Every product ends here. With docPageTotalNum 2, the success after the back side raises
        // the index to 2: PT_EKYC_PRO opens the result page, other products end the flow.
        if (currentOcrIndex >= docPageTotalNum) {
            // The user may have left during the success delay; isFinishing keeps this from
            // reporting and finishing a second time.
            if (!this.isFinishing()) {
                onOcrIdentityFinish();
            }
        } else {
            //设置当前已经获取认证图片可以拍照
            isVerify.set(false);
            // A new side gets the full retry budget and a fresh capture timeout, with the old one
            // removed first so only one is pending.
            ocrRetryCnt = IdentityInnerParams.MAX_ERROR_TIMES;
            removeTimeOutMessage();
            sendTimeOutMessage();
            // The switch to the next side waits for the 500 ms blink to end, so the mask changes
            // after the flash and not during it.
            identityScanView.blink(500, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // After the blink the next side's views are set up. In auto mode the input
                    // chosen for the last side carries over; with a fixed mode only the scan
                    // animation or the shutter button is brought back.
                    switchOCRType(getCurrentOcrType(currentOcrIndex));
                    //只有自动扫描使用
                    if ("auto".equals(IdentityCenter.getInstance().getOcrModels())) {
                        if (SCAN.equals(currentDocInputMode)) {
                            identityScanView.startScanAnimation();
                            switchOcrAutoScan();
                        } else if (MANUAL.equals(currentDocInputMode)) {
                            switchOcrManualTake();
                        }
                    } else {
                        if (SCAN.equals(currentDocInputMode)) {
                            identityScanView.startScanAnimation();
                        } else if (MANUAL.equals(currentDocInputMode)) {
                            getOrcTakePhotoImage().setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    /**
     * OCR 全部验证结束
     */
    private void onOcrIdentityFinish() {
        // The Pro product opens its own result page; other products report success to
        // IdentityCenter here. Either way the page closes with the exit code "success".
        String productCode = IdentityCenter.getInstance().getProductCode();
        if (IdentityConst.ProductType.PT_EKYC_PRO.equals(productCode)) {
            navigatePage(IDCardResultProActivity.class);
        } else {
            IdentityCenter.getInstance().exitFlowVerify(IdentityConst.CodeConstants.CODE_SUCCESS);
        }
        finish("success");
    }

    /**
     * Logs the OCR_EXIT event with the page time and the exit code before closing. Example:
     * closing 8500 ms after onCreate logs "8500ms".
     */
    private void finish(String code) {
        String timeCost = (System.currentTimeMillis() - startTime) + "ms";
        RecordService.getInstance().recordEventPage(RecordLevel.LOG_INFO, "OCR_EXIT", "OCR_SCAN", timeCost, code);
        finish();
    }

    /**
     * Starts the face module from this page and logs whether startFace reported success.
     */
    public void onClickStartFaceView(){
        boolean ret = startFace(true);
        if (ret){
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "onClickStartFaceView", new String[]{"status", "success"});
        }else {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "onClickStartFaceView", new String[]{"status", "error"});
        }
    }

    /**
     * Looks the face module up by class name and calls its static start(Context, boolean), so this
     * module builds without it. Any failure, a missing class included, is logged and gives false.
     */
    private boolean startFace(boolean isPort) {
        try {
            Class<?> clsOcrApi = this.getClassLoader().loadClass("com.aliyun.identity.face.IdentityFaceApi");
            Method startMethod = clsOcrApi.getDeclaredMethod("start", Context.class, boolean.class);
            // The target is null because start is static; the Boolean result is unboxed.
            return (boolean) startMethod.invoke(null, CardScanProActivity.this, isPort);
        } catch (Exception e) {
            e.printStackTrace();
            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "startFace",
                    new String[]{"status", "catchException", "exception", e.toString()});
            return false;
        }
    }

    /**
     * 消息框
     */
    private void showOutTimeMsgBox() {
        // Reached when the retry budget is used up. Its only button exits with CODE_OUT_TIME by
        // calling onMessageErrorCode directly, because going through uiHandler with the count
        // below zero would land back in this box.
        showLoadingOverlay(false);
        showMessageBox(getResources().getString(R.string.identity_ocr_alert_title_scan_max_timeout),
                getResources().getString(R.string.identity_ocr_alert_scan_message_timeout),
                getResources().getString(R.string.identity_ocr_alert_ok_text),
                null,
                "ocr_over_time_code",
                new MessageBoxCB() {
                    @Override
                    public void onOK() {
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "cardScanOutTime", new String[]{"status", "exit_onOK"});
                        // A new Message has what 0, so onMessageErrorCode adds no "_1006" suffix
                        // on this path.
                        Message message = new Message();
                        message.obj = IdentityConst.CodeConstants.CODE_OUT_TIME;
                        onMessageErrorCode(message);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * 错误退出
     *
     * @param msg
     */
    public void onMessageErrorCode(Message msg) {
        // Exit point for errors: reports the code to IdentityCenter, then closes the page with the
        // same code in the exit log.
        String errCode = (String) msg.obj;
        // Only network errors posted through sendErrorCode get the suffix: CODE_NETWORK_ERROR
        // becomes that code plus "_1006", while the same code in a message with another what value
        // stays as is.
        if (msg.what == UI_OCR_ERROR_CODE) {
            if (IdentityConst.CodeConstants.CODE_NETWORK_ERROR.equals(errCode)) {
                errCode = errCode + "_1006";
            }
        }
        //退出页面
        IdentityCenter.getInstance().exitFlowVerify(errCode);
        finish(errCode);
    }

    /**
     * OSS 上传成功
     */
    public void onMessageOSSSuccess(boolean ocrErrorRetry) {
        // Sends the OCR request for the current side once the upload is done. ocrErrorRetry is
        // true for retries and after a failed upload. The outcome is turned into one of the
        // uiHandler messages: success, type error, OCR error, poor quality or network error.
        String ossFileName = "";
        String sideType = "";
        String certifyId = IdentityCenter.getInstance().getCertifyId();
        // Each side reads back the file name recorded under the slot used in onClickSubmitPhoto
        // and names its side type for the request; any other ocrType returns without sending
        // anything.
        if (OcrType.OT_PHOTO_FRONT == ocrType) {
            ossFileName = OssClientHelper.getInstance().getUploadFileName(1);
            sideType = "OCR_ID_FACE";
        } else if (OcrType.OT_PHOTO_BACK == ocrType) {
            ossFileName = OssClientHelper.getInstance().getUploadFileName(2);
            sideType = "OCR_ID_BACK";
        } else if (OcrType.OT_PHOTO_THIRD == ocrType) {
            ossFileName = OssClientHelper.getInstance().getUploadFileName(11);
            sideType = "OCR_ID_THIRD";
        } else if (OcrType.OT_PHOTO_FRONT_3D == ocrType) {
            ossFileName = OssClientHelper.getInstance().getUploadFileName(10);
            sideType = "OCR_ID_FACE_3D";
        } else if (OcrType.OT_PHOTO_BACK_3D == ocrType) {
            ossFileName = OssClientHelper.getInstance().getUploadFileName(20);
            sideType = "OCR_ID_BACK_3D";
        } else {
            return;
        }

        // The album flag was set by the select-photo click and cleared by the shutter and submit
        // clicks.
        if (isVerifyAlbumPhoto) {
            IdentityCenter.getInstance().setAlbumPhotoSuccess(true);
        } else {
            IdentityCenter.getInstance().setAlbumPhotoSuccess(false);
        }

        long time = System.currentTimeMillis();
        String finalSideType = sideType;
        String encryptKey = null;
        // The crop is encoded again here instead of reusing the upload bytes, and encrypted under
        // the same ismEncUp() check. encryptKey carries the Base64 of getAESCypher() and stays
        // null when encryption is off.
        byte[] takenPictureContent = MiscUtil.bitmap2Bytes(ocrCropBitmap);
        if (cryptoManager != null && cryptoManager.ismEncUp() && null != takenPictureContent) {
            byte[] aesCypher = cryptoManager.getAESCypher();
            encryptKey = MiscUtil.base64Encode(aesCypher);
            takenPictureContent = cryptoManager.encrypt(takenPictureContent);
        }
        NetworkPresenter.ocrSmartDevice(certifyId, ossFileName, sideType,
                takenPictureContent,
                encryptKey,
                false,
                ocrErrorRetry, new IdentityOcrCallback() {
                    @Override
                    public void onSuccess(String content) {
                        // Seconds with fractions; for example 2340 ms logs "2.34s".
                        String timeCost = String.valueOf((System.currentTimeMillis() - time) / 1000.0) + "s";
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "ocrDeviceCost",
                                new String[]{"status", "success", "isVerifyAlbumPhoto", String.valueOf(isVerifyAlbumPhoto), "timeCost", timeCost, "sideType", finalSideType});
                        //获取当前生产环境是否为PT_EKYC_PRO
                        String productCode = IdentityCenter.getInstance().getProductCode();
                        // Pro results are parsed with fastjson into IDCardOcrProResult and kept as
                        // one merged field map; other products keep one IDCardOcrResult per side.
                        if (IdentityConst.ProductType.PT_EKYC_PRO.equals(productCode)) {
                            IDCardOcrProResult idCardResult = JSON.parseObject(content, IDCardOcrProResult.class);
                            Log.i("TAG", "idCardResult: " + idCardResult);
                            // The checks run in order, success first. A result that matches none
                            // of them, or no result at all, sends no message and only logs the
                            // content.
                            if (idCardResult != null && idCardResult.isOCRSuccess()) {
                                idCardResult.sortOcrResult();
                                //已按照自定义排序
                                Map<String, Object> sortedOcrResult = idCardResult.getSortedOcrResult();
                                // The front result starts the merged map, and the front crop and
                                // full picture are stored with it.
                                if (OcrType.OT_PHOTO_FRONT == ocrType) {
                                    IdentityCenter.getInstance().setOcrCardProInfo(sortedOcrResult);
                                    IdentityCenter.getInstance().setOcrIdCardFrontRoiBitmap(ocrCropBitmap);
                                    IdentityCenter.getInstance().setOcrIdCardFrontFullBitmap(ocrPhotoTakenPicture);
                                } else if (OcrType.OT_PHOTO_BACK == ocrType) {
                                    //此时  CardFront的扫描已经完成
                                    Map<String, Object> ocrCardProInfo = IdentityCenter.getInstance().getOcrCardProInfo();
                                    //其他Key为空的值放入
                                    if (sortedOcrResult != null) {
                                        // Back-side fields fill only keys that the front left
                                        // absent or empty. Example: front {name:"A", address:""}
                                        // and back {name:"B", address:"C"} give {name:"A",
                                        // address:"C"}. Values already in the map are read as
                                        // String.
                                        for (Map.Entry<String, Object> entry : sortedOcrResult.entrySet()) {
                                            boolean contains = ocrCardProInfo.containsKey(entry.getKey());
                                            if (contains && !TextUtils.isEmpty((String) ocrCardProInfo.get(entry.getKey()))) {
                                                continue;
                                            }
                                            ocrCardProInfo.put(entry.getKey(), entry.getValue());
                                        }
                                    }
                                    IdentityCenter.getInstance().setOcrCardProInfo(ocrCardProInfo);
                                    IdentityCenter.getInstance().setOcrIdCardBackRoiBitmap(ocrCropBitmap);
                                    IdentityCenter.getInstance().setOcrIdCardBackFullBitmap(ocrPhotoTakenPicture);
                                } else if (OcrType.OT_PHOTO_THIRD == ocrType) {
                                    //此时  CardFront的扫描已经完成
                                    Map<String, Object> ocrCardProInfo = IdentityCenter.getInstance().getOcrCardProInfo();
                                    //其他Key为空的值放入
                                    if (sortedOcrResult != null) {
                                        for (Map.Entry<String, Object> entry : sortedOcrResult.entrySet()) {
                                            boolean contains = ocrCardProInfo.containsKey(entry.getKey());
                                            if (contains && !TextUtils.isEmpty((String) ocrCardProInfo.get(entry.getKey()))) {
                                                continue;
                                            }
                                            ocrCardProInfo.put(entry.getKey(), entry.getValue());
                                        }
                                    }
                                    // The third side merges its fields the same way but stores no
                                    // bitmaps.
                                    IdentityCenter.getInstance().setOcrCardProInfo(ocrCardProInfo);
                                }
                                Log.i("TAG", "onSuccess: " + sortedOcrResult);
                                uiHandler.sendEmptyMessage(UI_OCR_PHOTO_IDENTITY_OCR_SUCCESS);
                            } else if (idCardResult != null && idCardResult.isOCRTypeError()) {
                                //OCR 类型错误
                                uiHandler.sendEmptyMessage(UI_OCR_ID_TYPE_ERROR);
                            } else if (idCardResult != null && idCardResult.isOCRError()) {
                                //OCR结果识别错误
                                uiHandler.sendEmptyMessage(UI_OCR_PHOTO_IDENTITY_OCR_ERROR);
                            } else if (idCardResult != null && idCardResult.isOCRPictureQualityNotGood()){
                                //证图片质量不好
                                uiHandler.sendEmptyMessage(UI_OCR_ID_PICTURE_QUALITY_NOT_GOOD);
                            }else {
                                //上传成功，但证件解析失败
                                xLogger.d("TAG", "idcardResult is null content:" + content);
                            }
                        } else {
                            // Each side's result is wrapped in an IdentityOcrInfo and stored with
                            // its crop and full picture under that side's setters. OT_PHOTO_THIRD
                            // matches none of them here and stores nothing, yet still reports
                            // success.
                            IDCardOcrResult idcardResult = (IDCardOcrResult) MiscUtil.json2Object(content, IDCardOcrResult.class);
                            if (idcardResult != null && idcardResult.isOCRSuccess()) {
                                IdentityOcrInfo ocrInfo = new IdentityOcrInfo();
                                ocrInfo.ocrResult = idcardResult;
                                if (OcrType.OT_PHOTO_FRONT == ocrType) {
                                    IdentityCenter.getInstance().setOcrIdCardFront(ocrInfo);
                                    IdentityCenter.getInstance().setOcrIdCardFrontRoiBitmap(ocrCropBitmap);
                                    IdentityCenter.getInstance().setOcrIdCardFrontFullBitmap(ocrPhotoTakenPicture);
                                } else if (OcrType.OT_PHOTO_BACK == ocrType) {
                                    IdentityCenter.getInstance().setOcrIdCardBack(ocrInfo);
                                    IdentityCenter.getInstance().setOcrIdCardBackRoiBitmap(ocrCropBitmap);
                                    IdentityCenter.getInstance().setOcrIdCardBackFullBitmap(ocrPhotoTakenPicture);
                                } else if (OcrType.OT_PHOTO_BACK_3D == ocrType) {
                                    IdentityCenter.getInstance().setOcrIdCardBack3D(ocrInfo);
                                    IdentityCenter.getInstance().setOcrIdCardBackRoiBitmap3D(ocrCropBitmap);
                                    IdentityCenter.getInstance().setOcrIdCardBackFullBitmap3D(ocrPhotoTakenPicture);
                                } else if (OcrType.OT_PHOTO_FRONT_3D == ocrType) {
                                    IdentityCenter.getInstance().setOcrIdCardFront3D(ocrInfo);
                                    IdentityCenter.getInstance().setOcrIdCardFrontRoiBitmap3D(ocrCropBitmap);
                                    IdentityCenter.getInstance().setOcrIdCardFrontFullBitmap3D(ocrPhotoTakenPicture);
                                }
                                uiHandler.sendEmptyMessage(UI_OCR_PHOTO_IDENTITY_OCR_SUCCESS);
                            } else if (idcardResult != null && idcardResult.isOCRTypeError()) {
                                //OCR 类型错误
                                uiHandler.sendEmptyMessage(UI_OCR_ID_TYPE_ERROR);
                            } else if (idcardResult != null && idcardResult.isOCRError()) {
                                //OCR结果识别错误
                                uiHandler.sendEmptyMessage(UI_OCR_PHOTO_IDENTITY_OCR_ERROR);
                            } else if (idcardResult != null && idcardResult.isOCRPictureQualityNotGood()) {
                                //证图片质量不好
                                uiHandler.sendEmptyMessage(UI_OCR_ID_PICTURE_QUALITY_NOT_GOOD);
                            } else {
                                //上传成功，但证件解析失败
                                xLogger.e("idcardResult is null content:" + content);
                            }
                        }
                    }

                    @Override
                    public void onError(String code, String message) {
                        // Transport failures are treated as network errors, whose dialog offers to
                        // resend this request.
                        String timeCost = String.valueOf((System.currentTimeMillis() - time) / 1000.0) + "s";
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "ocrDeviceCost",
                                new String[]{"status", "error", "code", code, "msg", message, "tag", "onError", "timeCost", timeCost, "sideType", finalSideType});
                        //按网络错误处理，提示重新上传
                        uiHandler.sendEmptyMessage(UI_OCR_PHOTO_IDENTITY_OCR_NET_ERROR);

                    }

                    @Override
                    public void onServerError(String code, String message) {
                        String timeCost = String.valueOf((System.currentTimeMillis() - time) / 1000.0) + "s";
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "ocrDeviceCost",
                                new String[]{"status", "error", "code", code, "msg", message, "tag", "onServerError", "timeCost", timeCost, "sideType", finalSideType});
                        // Server-side failures count as OCR errors and use up one retry.
                        uiHandler.sendEmptyMessage(UI_OCR_PHOTO_IDENTITY_OCR_ERROR);
                    }
                });
    }

    /**
     * Retry resends the OCR request with the retry flag, reusing the crop already captured. Exit
     * reports CODE_NETWORK_ERROR, which gains the "_1006" suffix because it goes through
     * sendErrorCode.
     */
    public void onMessageOCRNetError() {
        showLoadingOverlay(false);
        showMessageBox(getResources().getString(R.string.identity_ocr_alert_title_scan_single_timeout),
                getResources().getString(R.string.identity_ocr_alert_net_message_error),
                getResources().getString(R.string.identity_ocr_alert_retry_text),
                getResources().getString(R.string.identity_ocr_alert_exit_text),
                "ocr_network_error_code",
                new MessageBoxCB() {
                    @Override
                    public void onOK() {
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "onMessageOCRNetError", new String[]{"status", "retry_onOK"});
                        //重新调用ocr 方法
                        onMessageOSSSuccess(true);
                    }

                    @Override
                    public void onCancel() {
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "userBack", new String[]{"type", "ocrNetError_onCancel"});
                        //错误退出Activity
                        sendErrorCode(IdentityConst.CodeConstants.CODE_NETWORK_ERROR);
                    }
                });
    }

    /**
     * OCR 识别失败
     */
    public void onMessageOCRError() {
        // Retry restarts capture of the same side: isVerify is cleared so frames and shots are
        // accepted again, switchOCRType resets the views, remakeOcrTypeWayUI restores the input
        // mode and a fresh capture timeout starts. Exit reports CODE_USER_BACK.
        showLoadingOverlay(false);
        showMessageBox(getResources().getString(R.string.identity_ocr_alert_title_photo_identity_fail),
                getResources().getString(R.string.identity_ocr_alert_scan_message_timeout),
                getResources().getString(R.string.identity_ocr_alert_retry_text),
                getResources().getString(R.string.identity_ocr_alert_exit_text),
                "ocr_failed_code",
                new MessageBoxCB() {
                    @Override
                    public void onOK() {
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "onMessageOCRError", new String[]{"status", "retry_onOK"});
                        //设置当前已经获取认证图片可以拍照
                        isVerify.set(false);

                        switchOCRType(ocrType);
                        remakeOcrTypeWayUI();

                        sendTimeOutMessage();
                    }

                    @Override
                    public void onCancel() {
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "userBack", new String[]{"type", "closeButton"});
                        //错误退出Activity
                        sendErrorCode(IdentityConst.CodeConstants.CODE_USER_BACK);
                    }
                });
    }

    /**
     * 证件图片质量不好
     */
    private void onMessageOCRPictureQualityNotGood(){
        // Same retry path as onMessageOCRError; exit reports CODE_MISS_KEY_INFO. The title slot
        // holds the timeout message text and the message slot is empty.
        showLoadingOverlay(false);
        showMessageBox(getResources().getString(R.string.identity_ocr_alert_scan_message_timeout),
                "",
                getResources().getString(R.string.identity_ocr_alert_retry_text),
                getResources().getString(R.string.identity_ocr_alert_exit_text),
                "ocr_msg_error_code",
                new MessageBoxCB() {
                    @Override
                    public void onOK() {
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "onMessageOCRPictureQualityNotGood", new String[]{"status", "retry_onOK"});
                        //设置当前已经获取认证图片可以拍照
                        isVerify.set(false);

                        switchOCRType(ocrType);
                        remakeOcrTypeWayUI();

                        sendTimeOutMessage();
                    }

                    @Override
                    public void onCancel() {
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "userBack", new String[]{"type", "closeButton"});
                        //错误退出Activity
                        sendErrorCode(IdentityConst.CodeConstants.CODE_MISS_KEY_INFO);
                    }
                });
    }

    /**
     * 单次ocr 采集超时感知
     */
    private void sendTimeOutMessage() {
        // Posts the capture timeout after CARD_OCR_TIME_OUT_PERIOD times DURATION_TIME_UNIT ms. It
        // does not remove a pending one, which is why onResume and onMessageBlink call
        // removeTimeOutMessage first.
        uiHandler.sendEmptyMessageDelayed(UI_OCR_ID_OPERATION_TIME_OUT, IdentityInnerParams.CARD_OCR_TIME_OUT_PERIOD * IdentityInnerParams.DURATION_TIME_UNIT);
    }

    private void removeTimeOutMessage(){
        uiHandler.removeMessages(UI_OCR_ID_OPERATION_TIME_OUT);
    }

    /**
     * OCR 识别成功
     */
    public void onMessageOCRSuccess() {
        // Marks the side as done, disables the close button and removes the 120 s limit, which is
        // not posted again for later sides, then leaves the success mark on screen for 300 ms
        // before the blink message.
        showLoadingOverlay(false);
        //OCR 正反面采集成功
        setIdentityOcrUIState(true);
        enableBarButtons(false);
        //验证成功移除SDK最大超时消息
        uiHandler.removeMessages(UI_OCR_SDK_MAX_TIME_OUT);
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "ocrSuccess",
                new String[]{"status", "success", "ocrType", String.valueOf(ocrType)});
        //延迟300ms 进入下一界面
        uiHandler.sendEmptyMessageDelayed(UI_OCR_SCAN_BLINK, 300);
    }

    /**
     * OCR 超过新增最大的时间 120S
     */
    public void onMessageSdkMaxTimeout() {
        // Ends the flow with CODE_OCR_SDK_MAX_TIME_OUT when 120 s pass after onCreate with neither
        // an OCR success nor an exit through sendErrorCode.
        RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "sdkMaxTimeout", new String[]{"status", "error"});
        sendErrorCode(IdentityConst.CodeConstants.CODE_OCR_SDK_MAX_TIME_OUT);
    }

    /**
     * 单次ocr 采集超时
     */
    public void onMessageOcrScanTimeOut() {
        //重新更换状态
        showMessageBox(getResources().getString(R.string.identity_message_box_title_retry_face_scan),
                getResources().getString(R.string.identity_ocr_alert_scan_message_timeout),
                getResources().getString(R.string.identity_ocr_alert_retry_text),
                null,
                "ocr_out_time_code",
                new MessageBoxCB() {
                    // One-button dialog: OK only arms the timeout again, and the overlay listener
                    // then calls remakeOcrTypeWayUI, which restarts the chosen input mode. The
                    // loading overlay is not touched here.
                    @Override
                    public void onOK() {
                        sendTimeOutMessage();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * OCR 证件解析类型错误
     */
    private void onMessageOCRTypeError() {
        // Shown when the document is of the wrong type. Retry clears isVerify first and then takes
        // the same restart steps as onMessageOCRError; exit reports CODE_OCR_ID_TYPE_ERROR.
        showLoadingOverlay(false);
        showMessageBox(getResources().getString(R.string.identity_ocr_photo_fail_id_type_error),
                getResources().getString(R.string.identity_ocr_photo_fail_id_type_error_message),
                getResources().getString(R.string.identity_ocr_alert_retry_text),
                getResources().getString(R.string.identity_ocr_alert_exit_text),
                "OCR_TYPE_ERROR_CODE",
                new MessageBoxCB() {
                    @Override
                    public void onOK() {
                        isVerify.set(false);
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "onMessageOCRError", new String[]{"status", "retry_onOK"});
                        switchOCRType(ocrType);
                        remakeOcrTypeWayUI();
                        sendTimeOutMessage();
                    }

                    @Override
                    public void onCancel() {
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "userBack", new String[]{"type", "closeButton"});
                        //错误退出Activity
                        sendErrorCode(IdentityConst.CodeConstants.CODE_OCR_ID_TYPE_ERROR);
                    }
                });

    }

    /**
     * Exits go through uiHandler so they queue behind earlier messages. The 120 s message is
     * removed first so it cannot fire while this exit is pending.
     */
    private void sendErrorCode(String errCode) {
        uiHandler.removeMessages(UI_OCR_SDK_MAX_TIME_OUT);
        Message msg = Message.obtain();
        msg.what = UI_OCR_ERROR_CODE;
        msg.obj = errCode;
        uiHandler.sendMessage(msg);
    }


    /**
     * 获取扫描遮罩层提示文案
     *
     * @return
     */
    public String getScanMaskTips() {
        // The passport tip wins for every side; otherwise the side picks the tip. The doc type is
        // read from IdentityCenter, and a null doc type gives an empty string.
        int resId = 0;
        String docType = IdentityCenter.getInstance().getDocType();
        if (null == docType) {
            return "";
        }
        if (IdentityConst.CardType.CT_PASSPORT.equals(docType)) {
            resId = R.string.identity_ocr_mask_idcard_front_scan_passport_tips;
        } else if (OcrType.OT_PHOTO_FRONT == ocrType) {
            resId = R.string.identity_ocr_mask_idcard_front_scan_tips;
        } else if (OcrType.OT_PHOTO_BACK == ocrType) {
            resId = R.string.identity_ocr_mask_idcard_back_scan_tips;
        } else if (OcrType.OT_PHOTO_THIRD == ocrType) {
            resId = R.string.identity_ocr_mask_idcard_scan_tips;
        } else if (OcrType.OT_PHOTO_FRONT_3D == ocrType) {
            resId = R.string.identity_ocr_mask_idcard_front_scan_tips_3d;
        } else if (OcrType.OT_PHOTO_BACK_3D == ocrType) {
            resId = R.string.identity_ocr_mask_idcard_back_scan_tips_3d;
        }
        return getResources().getString(resId);
    }

    public Drawable getScanMaskPicture() {
        // The Pro product always uses the bank-card mask. Otherwise a mainland card's front and
        // back have their own masks, a passport front uses the ID front mask, and anything else
        // uses the bank-card mask.
        int resId = 0;
        String productCode = IdentityCenter.getInstance().getProductCode();
        if (IdentityConst.ProductType.PT_EKYC_PRO.equals(productCode)) {
            return getResources().getDrawable(R.drawable.identity_ocr_img_bank_mask);
        }
        if (IdentityConst.CardType.CT_CHINESE_MAINLAND_CARD.equals(docType)){
            if (OcrType.OT_PHOTO_FRONT == ocrType) {
                resId = R.drawable.identity_ocr_img_idcard_front_mask;
            }else if (OcrType.OT_PHOTO_BACK == ocrType) {
                resId = R.drawable.identity_ocr_img_idcard_back_mask;
            }else {
                resId = R.drawable.identity_ocr_img_bank_mask;
            }
        }else if (IdentityConst.CardType.CT_PASSPORT.equals(docType) && ocrType ==OcrType.OT_PHOTO_FRONT){
            resId = R.drawable.identity_ocr_img_idcard_front_mask;
        }else {
            resId = R.drawable.identity_ocr_img_bank_mask;
        }
        return getResources().getDrawable(resId);
    }

    /**
     * @param currentIndex
     * @return
     */
    public OcrType getCurrentOcrType(int currentIndex) {
        // Maps a page index to a side. Pro uses a fixed order for indexes 0 to 2; otherwise the
        // name at that index in the doc page configs decides, and unknown names or an empty or
        // absent list give the front. Example: configs ["OCR_ID_FACE", "OCR_ID_BACK_3D"] with
        // index 1 give OT_PHOTO_BACK_3D.
        String productCode = IdentityCenter.getInstance().getProductCode();

        if (IdentityConst.ProductType.PT_EKYC_PRO.equals(productCode)) {
            //PT_EKYC_PRO 从 OcrType.OT_PHOTO_FRONT  跟随数字递进
            //ocr Pro 版本只有 0  1 2
            if (currentIndex == 0) {
                return OcrType.OT_PHOTO_FRONT;
            } else if (currentIndex == 1) {
                return OcrType.OT_PHOTO_BACK;
            } else if (currentIndex == 2) {
                return OcrType.OT_PHOTO_THIRD;
            }
        }
        //根据证件页配置
        if (IdentityCenter.getInstance().getDocPageConfigs() != null && !IdentityCenter.getInstance().getDocPageConfigs().isEmpty()) {
            String docPage = IdentityCenter.getInstance().getDocPageConfigs().get(currentIndex);
            switch (docPage) {
                case "OCR_ID_FACE_3D":
                    return OcrType.OT_PHOTO_FRONT_3D; //3D正面
                case "OCR_ID_BACK_3D":
                    return OcrType.OT_PHOTO_BACK_3D;//3D反面
                case "OCR_ID_BACK":
                    return OcrType.OT_PHOTO_BACK;   //反面
                default:
                    return OcrType.OT_PHOTO_FRONT;//正面
            }
        }
        return OcrType.OT_PHOTO_FRONT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Picks the first side, sets the layout, arms the 120 s limit, builds the crypto helper,
        // reads the doc type and the retry budget, and calls init last, because init needs docType
        // and ocrType for the mask picture and tips.
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // ocrType must be set before init runs, since the mask tips and hole picture set there
        // depend on it.
        ocrType = getCurrentOcrType(currentOcrIndex);

        setContentView(R.layout.activity_card_scan);
        startTime = System.currentTimeMillis();
        pageStatus = STATUS_INIT;
        RecordService.getInstance().recordEventPage(RecordLevel.LOG_INFO, "OCR_ENTER", "OCR_SCAN");

        identityScanView = findViewById(R.id.identity_ocr_identity_scan_view);
        if (identityScanView != null) {
            identityScanView.setHoleColor(CustomConfigUtil.ocrConfig.getOcrBorderColor(R.color.identity_ocr_text_color_comm));
        }

        //设置SDK启动最大超时时间,最大不超过 120S
        uiHandler.sendEmptyMessageDelayed(UI_OCR_SDK_MAX_TIME_OUT, 120000L);
        cryptoManager = new CryptoManager(MiscUtil.readAssetsFile(this, "identity-key-public.key"), true);


        docType = IdentityCenter.getInstance().getDocType();
        if (docType == null){
            docType = "";
        }

        ocrRetryCnt = IdentityInnerParams.MAX_ERROR_TIMES;

        // The album entry is shown or hidden by ENABLE_SHOW_ALBUM_ICON; switchOCRType applies the
        // same rule again for each side.
        LinearLayout selectLayout = getSelectPhotoLayout();
        if (null != selectLayout) {
            if (IdentityInnerParams.ENABLE_SHOW_ALBUM_ICON) {
                selectLayout.setVisibility(View.VISIBLE);
            } else {
                //业务层控制是否显示“选择照片”按钮
                selectLayout.setVisibility(View.GONE);
            }
        }
        init();
    }

    @Override
    protected void onPause() {
        // Only the state is recorded here; the capture timeout is removed later, in onStop.
        super.onPause();
        pageStatus = STATUS_PAUSE; //退出时置为 暂停。
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replaces any pending capture timeout, so coming back from the album or another page
        // gives a full period.
        removeTimeOutMessage();
        sendTimeOutMessage();
    }

    @Override
    protected void onStop() {
        // Stopping removes the capture timeout, while the 120 s limit stays pending.
        super.onStop();
        pageStatus = STATUS_STOP;
        removeTimeOutMessage();
    }

    private void onPickImage() {
        // Before Android 6.0 the album opens at once. From Android 13, apps targeting 13 or later
        // ask for READ_MEDIA_IMAGES and older targets for READ_EXTERNAL_STORAGE; versions 6.0 to
        // 12 ask for READ_EXTERNAL_STORAGE.
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "enterPickImage", new String[]{"status", "success"});

        int andVersion = Build.VERSION.SDK_INT;
        String[] permission;
        if (andVersion < Build.VERSION_CODES.M) {
            openSystemAlbum();
        } else {
            // 6.0以上
            if (andVersion >= Build.VERSION_CODES.TIRAMISU) {
                if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                    permission = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
                } else {
                    permission = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                }
            } else {
                permission = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            }
            // Only the single permission in the array is checked; when it is already granted the
            // album opens without a request.
            if (ContextCompat.checkSelfPermission(this, permission[0]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permission, DYNAMIC_PERMISSION_REQUEST_CODE);
            } else {
                openSystemAlbum();
            }
        }
    }

    private void openSystemAlbum() {
        // In scan mode isVerify is set and the animation stopped so that no preview frame is used
        // while the album is open. onActivityResult clears the flag again on cancel or on
        // compression failure.
        if (currentDocInputMode.equals(SCAN)) {
            isVerify.set(true);
            identityScanView.stopScanAnimation();
        }
        Log.d(TAG, "openSystemAlbum:" + isVerify.get());
        //调用系统相册
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK); //设置Action为PICK
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, OPEN_ALBUM_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granted opens the album. Denied shows a one-button notice whose OK only logs, and the
        // album is not opened.
        if (requestCode == DYNAMIC_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openSystemAlbum();
                RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "androidPermission",
                        new String[]{"status", "permissions granted", "msg", permissions[0]});
            } else {
                showMessageBox(getString(R.string.identity_tip_permission_storage),
                        "",
                        getString(R.string.identity_ocr_alert_ok_text),
                        null,
                        "OCR_PERM_ERROR_CODE",
                        new MessageBoxCB() {
                            @Override
                            public void onOK() {
                                RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "androidPermission",
                                        new String[]{"status", "permissions not granted", "msg", getResources().getString(R.string.identity_tip_permission_storage)});
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == OPEN_ALBUM_REQUEST_CODE && resultCode == RESULT_OK && null != data) {
            // A picked image is compressed to a max size of 512000 while the loading overlay
            // shows. Success decodes and submits it; failure only logs and, in scan mode, resumes
            // scanning.
            CompressConfig compressConfig = new CompressConfig.Builder().setMaxSize(512000).create();
            showLoadingOverlay(true);
            CompressImageImpl.of(this, compressConfig, getPathFromUri(data.getData()), new CompressImage.CompressListener() {
                @Override
                public void onCompressSuccess(String originalPath, String compressPath) {
                    showLoadingOverlay(false);
                    pictureCompressSuccess(originalPath, compressPath);
                }

                @Override
                public void onCompressFailed(String compressPath, String msg) {
                    showLoadingOverlay(false);
                    RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "takeSuccess",
                            new String[]{"status", "compressError", "msg", msg});
                    if (currentDocInputMode.equals(SCAN)) {
                        isVerify.set(false);
                        identityScanView.startScanAnimation();
                    }
                }
            }).compress();
        } else if (requestCode == OPEN_ALBUM_REQUEST_CODE && resultCode == RESULT_CANCELED && data == null) {
            //选择相册之后 点击取消
            Log.e(TAG, "openSystemAlbum:cancel " + " currentDocInputMode:" + currentDocInputMode);
            // A cancelled pick resumes scanning in scan mode; this branch needs both
            // RESULT_CANCELED and no data intent.
            if (currentDocInputMode.equals(SCAN)) {
                isVerify.set(false);
                identityScanView.startScanAnimation();
            }
        }
    }

    //相册图片获取路径，content 类型会先复制到缓存目录
    private String getPathFromUri(Uri uri) {
        // file URIs give their path directly. content URIs are copied in 1 KB chunks into
        // takephoto_cache under the cache dir, in a file named by the current milliseconds, and
        // the copy's path is returned. A failed copy or any other scheme returns null.
        String imagePath = null;
        if (uri.getScheme().equalsIgnoreCase("file")) {
            imagePath = uri.getPath();
        } else if (uri.getScheme().equalsIgnoreCase("content")) {
            File imgFile = new File(getCacheDir().getPath() + File.separator + "takephoto_cache");
            if (!imgFile.exists()) {
                imgFile.mkdir();
            }
            InputStream fileInputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                File file = new File(imgFile.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg");
                fileInputStream = getContentResolver().openInputStream(uri);
                fileOutputStream = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int byteRead;
                while (-1 != (byteRead = fileInputStream.read(buffer))) {
                    fileOutputStream.write(buffer, 0, byteRead);
                }
                fileOutputStream.flush();
                fileInputStream.close();
                fileOutputStream.close();
                return file.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
                // A failed copy still closes what it opened.
                try {
                    if (fileInputStream != null) fileInputStream.close();
                    if (fileOutputStream != null) fileOutputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return imagePath;
    }


    /**
     * 图片压缩成功之后的回调
     *
     * @param originalPath
     * @param compressPath
     */
    private void pictureCompressSuccess(String originalPath, String compressPath) {
        Bitmap bitmap;
        // Both paths must be non-empty. The compressed file is decoded and turned upright; the
        // result becomes the full, crop and origin bitmaps alike, replaces the preview and is
        // submitted at once, without waiting for the submit button.
        xLogger.d("originalPath: " + originalPath + " compressPath: " + compressPath);
        if (!originalPath.isEmpty() && !compressPath.isEmpty()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(compressPath, options);
            if (null != bitmap) {
                // The angle is read from the original path, not the compressed one; for example an
                // EXIF ROTATE_90 gives 90 and a quarter turn.
                int degree = readPictureDegree(originalPath);
                if (degree != 0) {
                    bitmap = rotaingImageView(degree, bitmap);
                }
                ocrPhotoTakenPicture = bitmap;
                ocrOriginBitmap = ocrPhotoTakenPicture;
                ocrCropBitmap = ocrPhotoTakenPicture;
                ImageView photoTakenBackground = findViewById(R.id.identity_ocr_photo_taken_background);
                if (null != photoTakenBackground) {
                    photoTakenBackground.setImageBitmap(ocrPhotoTakenPicture);
                    photoTakenBackground.setVisibility(View.VISIBLE);
                    xLogger.d("图片宽度:w=" + bitmap.getWidth() + " h=" + bitmap.getHeight());
                    xLogger.d("图片框宽度:w=" + photoTakenBackground.getWidth() + " h=" + photoTakenBackground.getHeight());
                }
                RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "takeSuccess",
                        new String[]{"originalPath", originalPath, "compressPath", compressPath, "degree", String.valueOf(degree),
                                "w*h", bitmap.getWidth() + "*" + bitmap.getHeight(), "status", "success"});
                // isVerifyAlbumPhoto is still true from the select click, so onClickSubmitPhoto
                // skips the origin upload.
                onClickSubmitPhoto();
            } else {
                RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "takeSuccess",
                        new String[]{"status", "error", "msg", "decodeFile error"});
            }
        } else {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "takeSuccess",
                    new String[]{"status", "error", "msg", "image path error"});
        }
    }

    /**
     * 读取照片的旋转角度
     *
     * @param path
     * @return
     */
    public int readPictureDegree(String path) {
        // Maps the EXIF orientation to 90, 180 or 270; normal, mirrored and other orientations, as
        // well as read failures, all give 0.
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return degree;
    }

    /**
     * 将图片按照某个角度进行旋转
     *
     * @param angle  旋转角度
     * @param bitmap 需要旋转的图片
     * @return 旋转后的图片
     */
    public Bitmap rotaingImageView(int angle, Bitmap bitmap) {
        // Returns a new, filtered bitmap turned by angle; for 90 or 270 an 800x600 input gives
        // 600x800. The input bitmap is not recycled here.
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return resizedBitmap;
    }

    private void onClickCloseBtn() {

        // The close click already removed the capture timeout, so Cancel re-enables the close
        // button and arms the timeout again; OK exits with CODE_USER_BACK.
        RecordService.getInstance().recordEventBehavior(RecordLevel.LOG_INFO, "PAGER_BEHAVIOR", "exitVerifyBtn", "OCR_SCAN");

        /**
         * 退出对话框
         */

        showMessageBox(getResources().getString(R.string.identity_ocr_alert_title), "", getResources().getString(R.string.identity_ocr_alert_ok_text), getResources().getString(R.string.identity_ocr_alert_cancel_text), "ocr_exit_code",
                new MessageBoxCB() {
                    public void onOK() {
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "userBack", new String[]{"type", "closeButton"});
                        sendErrorCode(IdentityConst.CodeConstants.CODE_USER_BACK);
                    }

                    public void onCancel() {
                        enableBarButtons(true);
                        sendTimeOutMessage();
                    }
                });
    }

    /**
     * 初始化个性化的文字颜色和图片
     */
    private void init() {
        // Wires the camera, the loading views and the buttons. The camera reports preview frames,
        // surface changes and errors back to this activity.
        mCameraSurfaceView = findViewById(R.id.identity_camera_surface_view);
        if (null != mCameraSurfaceView) {
            mCameraSurfaceView.init(this, false, false, null);
            //照相机回调函数
            mCameraSurfaceView.setCameraCallback(this);
        }
        loadingFrame = findViewById(R.id.process_loading_view);
        systemLoadingOverlay = findViewById(R.id.system_loading_overlay_inner);

        TextView maskTipsTextView = findViewById(R.id.identity_ocr_front_card_tips_text_view);
        if (null != maskTipsTextView) {
            maskTipsTextView.setTextColor(CustomConfigUtil.ocrConfig.getOcrTitleColor(com.aliyun.identity.platform.R.color.identity_ocr_text_color_comm));
            maskTipsTextView.setText(getScanMaskTips());
        }

        ImageView closeImageView = findViewById(R.id.identity_ocr_img_comm_close);
        ImageView closeImageViewReal = findViewById(R.id.identity_ocr_img_comm_close_real);
        if (null != closeImageView) {
            Bitmap ocrExitbitmap = CustomConfigUtil.getCustomOCRExitBitmap();
            if (ocrExitbitmap != null) {
                closeImageViewReal.setImageBitmap(ocrExitbitmap);
            }
            // Close removes the capture timeout before asking, so the timeout cannot fire under
            // the exit dialog.
            closeImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    removeTimeOutMessage();
                    onClickCloseBtn();
                }
            });
        }

        ImageView cameraFloodlight = findViewById(R.id.identity_ocr_img_comm_camera_floodlight);
        if (null != cameraFloodlight) {
            cameraFloodlight.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onFlashClick();
                }
            });
        }

        ImageView takePhoto = getOrcTakePhotoImage();
        if (null != takePhoto) {
            Bitmap takePhotoBitmap = CustomConfigUtil.getCustomOCRTakePhotoBitmap();
            if (takePhotoBitmap != null) {
                takePhoto.setImageBitmap(takePhotoBitmap);
            }
            takePhoto.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The shutter sets isVerify so auto scan stops using frames, clears the album
                    // flag so this shot counts as a camera photo, and disables itself until
                    // switchOCRType or a dialog answer enables it again.
                    isVerify.set(true);
                    removeTimeOutMessage();
                    // 是否选择了相册照片 ，点击拍照后拍照照片优先
                    isVerifyAlbumPhoto = false;
                    enableTakePhotoButton(false);
                    onClickTakePhoto(false);
                }
            });
        }

        //手机提交照片提示语
        TextView ocrSubmitPhoneTip = getOcrSubmitPhoneTip();
        if (ocrSubmitPhoneTip != null) {
            ocrSubmitPhoneTip.setTextColor(CustomConfigUtil.ocrConfig.getOcrSubmitTitleColor(R.color.identity_ocr_text_color_comm));
        }

        ImageView ivSubmitPhoto = getSubmitIcon();
        if (null != ivSubmitPhoto) {
            Bitmap subBitmap = CustomConfigUtil.getCustomOCRSubBitmap();
            if (subBitmap != null) {
                ivSubmitPhoto.setImageBitmap(subBitmap);
            }

            ivSubmitPhoto.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    removeTimeOutMessage();
                    // Submit sends the current shot and disables itself, so repeated taps start no
                    // second upload.
                    isVerifyAlbumPhoto = false;
                    enableSubmitButton(false);
                    onClickSubmitPhoto();
                }
            });
        }
        LinearLayout selectPhotoLayout = getSelectPhotoLayout();
        ImageView ivSelectPhoto = getSelectPhotoImage();
        if (selectPhotoLayout != null) {
            selectPhotoLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    removeTimeOutMessage();
                    // Marks the coming picture as an album photo before the permission check and
                    // the picker.
                    isVerifyAlbumPhoto = true;
                    onPickImage();
                }
            });
        }

        if (null != ivSelectPhoto) {
            Bitmap ocrAlbumBitmap = CustomConfigUtil.getCustomOCRAlbumBitmap();
            if (ocrAlbumBitmap != null) {
                ivSelectPhoto.setImageBitmap(ocrAlbumBitmap);
            }
            Bitmap customOCRAlbumBitmap = CustomConfigUtil.getCustomOCRAlbumBitmap();
            if (customOCRAlbumBitmap != null) {
                ivSelectPhoto.setImageBitmap(CustomConfigUtil.getCustomOCRAlbumBitmap());
            }
        }
        // Sets the mask picture, plus whether this is the front side and whether the document is a
        // passport.
        identityScanView.setHolePicture(getScanMaskPicture(),ocrType == OcrType.OT_PHOTO_FRONT,IdentityConst.CardType.CT_PASSPORT.equals(docType));
        enableButtons(true);
        switchOCRType(ocrType);
    }

    /**
     * 切扫描
     */
    public void switchOcrAutoScan() {
        // Scan mode needs the doc service; without it a toast is shown and the mode stays as it
        // was. Otherwise the toggle shows the take icon and text, the scan animation starts and
        // the shutter hides.
        if (baseIdentityDocService == null){
            Toast.makeText(this, "No integrated automatic scanning module", Toast.LENGTH_SHORT).show();
            return;
        }
        LinearLayout autoScanLayout = getAutoScanLayout();
        autoScanLayout.setVisibility(View.VISIBLE);

        ImageView autoScanImage = getAutoScanImage();
        TextView autoScanTextView = getAutoScanTextView();

        currentDocInputMode = SCAN;

        autoScanImage.setImageResource(R.drawable.identity_ocr_take_img);
        autoScanTextView.setText(R.string.identity_ocr_take);
        identityScanView.startScanAnimation();
        getOrcTakePhotoImage().setVisibility(View.GONE);
    }

    /**
     * 切手动拍照
     */
    public void switchOcrManualTake() {
        // Manual mode: the toggle offers scan, the animation stops and the shutter shows. Preview
        // frames stop reaching the doc service because onPreviewFrame requires SCAN.
        LinearLayout autoScanLayout = getAutoScanLayout();
        autoScanLayout.setVisibility(View.VISIBLE);
        ImageView autoScanImage = getAutoScanImage();
        TextView autoScanTextView = getAutoScanTextView();
        currentDocInputMode = MANUAL;
        autoScanImage.setImageResource(R.drawable.identity_ocr_auto_img);
        autoScanTextView.setText(R.string.identity_ocr_scan);
        identityScanView.stopScanAnimation();
        getOrcTakePhotoImage().setVisibility(View.VISIBLE);
    }

    /**
     * 闪关灯控制
     */
    protected void onFlashClick() {
        // Flips the stored flash state and applies it through switchFlash.
        isFlashEnabled = !isFlashEnabled;
        switchFlash(isFlashEnabled);
    }

    /**
     * 闪关灯开关
     *
     * @param open
     */
    private void switchFlash(boolean open) {
        // With a camera view present, the lamp icon is switched to the open or closed picture to
        // match the new state.
        if (null != mCameraSurfaceView) {
            isFlashEnabled = open;
            mCameraSurfaceView.enableTakePhotoFlash(open);
            ImageView imageView = findViewById(R.id.identity_ocr_img_comm_light_real);
            if (null != imageView) {
                if (isFlashEnabled) {
                    imageView.setImageResource(R.drawable.identity_ocr_img_comm_floodlight_open);
                } else {
                    imageView.setImageResource(R.drawable.identity_ocr_img_comm_floodlight_close);
                }
            }
        }
    }

    private void enableTakePhotoButton(boolean bEnable) {
        ImageView takePhoto = getOrcTakePhotoImage();
        if (null != takePhoto) {
            takePhoto.setEnabled(bEnable);
        }
    }

    private void enableSubmitButton(boolean bEnable) {
        ImageView ivSubmitPhoto = getSubmitIcon();
        if (null != ivSubmitPhoto) {
            ivSubmitPhoto.setEnabled(bEnable);
        }
    }

    private void enableSelectPhotoButton(boolean bEnable) {
        ImageView iv = getSelectPhotoImage();
        if (null != iv) {
            iv.setEnabled(bEnable);
        }
        TextView chosePhoto = findViewById(R.id.identity_ocr_select_photo_tips);
        if (null != chosePhoto) {
            chosePhoto.setEnabled(bEnable);
        }
    }

    /**
     * 窗口获得焦点后初始化UI
     *
     * @param hasFocus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs initUI each time the window gains focus, for example after the album or a
        // permission dialog closes.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            Log.d(TAG, "onWindowFocusChanged");
            initUI();
        }
    }

    /**
     * 页面布局 调整
     */
    private void initUI() {
        // Skipped while isVerify is set, so coming back during a check neither rebuilds the
        // service nor resets the side.
        if (isVerify.get()) {
            return;
        }

        float topMargin = getResources().getDimension(R.dimen.identity_ocr_main_margin_top);
        float naviHeight = 0;
        RelativeLayout naviLayout = findViewById(R.id.identity_navi_bar_layout);
        if (null != naviLayout) {
            naviHeight = naviLayout.getHeight();
        }

        float tipsMarginBottom = getResources().getDimension(R.dimen.identity_ocr_tip_mask_margin);
        TextView tipsTextView = findViewById(R.id.identity_ocr_front_card_tips_text_view);
        if (null != tipsTextView) {
            // Hole top is tips bottom + top margin + navigation bar height + tips margin; for
            // example 200 + 40 + 0 + 24 = 264 px.
            identityScanView.setHoleTop(tipsTextView.getBottom() + topMargin + naviHeight + tipsMarginBottom);
            identityScanView.setHoleLeft(getResources().getDimension(R.dimen.identity_ocr_main_margin_left));
            identityScanView.autoLayout();
            identityScanView.refresh();
        }
        //计算遮罩区域坐标
        corpMaskShadowView();
        //切换
        switchOCRType(ocrType);
        // The service is created after corpMaskShadowView, so the points in its config match the
        // laid-out mask, and before initOcrTypeWayUI, whose scan mode needs it.
        initScanOcrService();
        initOcrTypeWayUI();
    }

    /**
     * 初始化OCR识别方式样式
     */
    private void initOcrTypeWayUI() {
        // Sets the input mode UI from getOcrModels: "auto" starts in scan mode with a toggle the
        // first time and afterwards reapplies the current mode; "scan" and "shoot" fix one mode
        // and hide the toggle.
        LinearLayout autoScanLayout = getAutoScanLayout();
        if ("auto".equals(IdentityCenter.getInstance().getOcrModels())) {
            if (currentDocInputMode == NONE) {
                autoScanLayout.setVisibility(View.VISIBLE);
                switchOcrAutoScan();
                // The toggle goes to scan from manual, and to manual from any other mode, NONE
                // included.
                autoScanLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (currentDocInputMode == MANUAL) {
                            switchOcrAutoScan();
                        } else {
                            switchOcrManualTake();
                        }
                    }
                });
            } else if (currentDocInputMode == SCAN) {
                switchOcrAutoScan();
            } else if (currentDocInputMode == MANUAL) {
                switchOcrManualTake();
            }
        } else if ("scan".equals(IdentityCenter.getInstance().getOcrModels())) {
            remakeOnlyScanWay(); //只有扫描
        } else if ("shoot".equals(IdentityCenter.getInstance().getOcrModels())) {
            remakeOnlyTakePhoneWay(); //只有手动
        }
    }


    /**
     * 计算遮罩区域在相机画布中的坐标
     *
     * @return
     */
    public RectF corpMaskShadowView() {
        // Turns the mask rect into fractions of the camera view's layout size, offset by the
        // view's position. Example: mask left 108, view x 0, width 1080 gives 0.1. Returns the
        // mask rect in its own coordinates, or null when the scan view or mask view is missing.
        RectMaskView rectMaskView = getRectMarkView();
        if (null != identityScanView && rectMaskView != null) {
            float rectLeft = rectMaskView.getRectLeft();
            float rectTop = rectMaskView.getRectTop();
            float rectWidth = rectMaskView.getRectWidth();
            float rectHeight = rectMaskView.getRectHeigth();
            RectF rectF = new RectF(rectLeft, rectTop, rectLeft + rectWidth, rectTop + rectHeight);
            // Uses the layout params, which onSurfaceChanged rewrites to the preview's aspect,
            // rather than the measured size.
            int width = mCameraSurfaceView.getLayoutParams().width;
            int height = mCameraSurfaceView.getLayoutParams().height;
            //计算相机画布坐标
            rectPoints[0] = (rectF.left - mCameraSurfaceView.getX()) / width;
            rectPoints[1] = (rectF.top - mCameraSurfaceView.getY()) / height;
            rectPoints[2] = (rectF.right - mCameraSurfaceView.getX()) / width;
            rectPoints[3] = rectPoints[1];
            rectPoints[6] = rectPoints[0];
            rectPoints[7] = (rectF.bottom - mCameraSurfaceView.getY()) / height;
            rectPoints[4] = (rectF.right - mCameraSurfaceView.getX()) / width;
            rectPoints[5] = rectPoints[7];
            return rectF;
        }
        return null;
    }


    /**
     * 点击拍取
     */
    private void onClickTakePhoto(boolean isAuto) {
        // Asks the camera for a picture, handled as a manual shot with no scan corners; nothing
        // happens when the camera interface is null.
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "clickTakePhoto", new String[]{"status", "success"});

        ICameraInterface cameraInterface = mCameraSurfaceView.getCameraInterface();
        if (null != cameraInterface) {
            cameraInterface.takePhoto(new ICameraTakePicture() {
                @Override
                public void onTakenPicture(Bitmap bitmap) {
                    onPictureTaked(bitmap, isAuto, null);
                }
            });
        }
    }

    private void showAutoPicture(Bitmap bitmap, Attr attr) {
        // Shows the auto-scan result cut to its corners over the mask area and slides it into
        // place. The view is made visible before the check, so with anything but 8 points it shows
        // whatever it already held.
        ImageView identityOcrAutoPhoneBg = findViewById(R.id.identity_ocr_auto_phone_bg);
        identityOcrAutoPhoneBg.setVisibility(View.VISIBLE);
        if (attr.points != null && attr.points.length == 8) {
            //按照自动裁切的四个角点计算
            int bitmapWidth = 1;
            int bitmapHeight = 1;
            PointF pointF1 = new PointF(attr.points[0] * bitmapWidth, attr.points[1] * bitmapHeight);
            PointF pointF2 = new PointF(attr.points[2] * bitmapWidth, attr.points[3] * bitmapHeight);
            PointF pointF3 = new PointF(attr.points[6] * bitmapWidth, attr.points[7] * bitmapHeight);
            PointF pointF4 = new PointF(attr.points[4] * bitmapWidth, attr.points[5] * bitmapHeight);

            Log.e(TAG, "bitmap:" + pointF1 + " topRight:" + pointF2 + "  bottomLeft:" + pointF3 + "  bottomRight:" + pointF4);

            // Width runs from the left-most of the two left corners to the right-most of the two
            // right ones. Example: top-left (10,20), top-right (110,25), bottom-right (115,85),
            // bottom-left (8,80) give 115 - 8 = 107.
            int bWidth = 0;
            if (pointF1.x > pointF3.x) {
                if (pointF2.x > pointF4.x) {
                    bWidth = (int) (pointF2.x - pointF3.x);
                } else {
                    bWidth = (int) (pointF4.x - pointF3.x);
                }
            } else {
                if (pointF2.x > pointF4.x) {
                    bWidth = (int) (pointF2.x - pointF1.x);
                } else {
                    bWidth = (int) (pointF4.x - pointF1.x);
                }
            }

            // Height is the bottom-left y minus the smaller of the two top y values, whichever
            // inner branch runs; the example gives 80 - 20 = 60.
            int bHeight = 0;
            if (pointF1.y > pointF2.y) {
                if (pointF3.y > pointF4.y) {
                    bHeight = (int) (pointF3.y - pointF2.y);
                } else {
                    bHeight = (int) (pointF3.y - pointF2.y);
                }

            } else {
                if (pointF3.y > pointF4.y) {
                    bHeight = (int) (pointF3.y - pointF1.y);
                } else {
                    bHeight = (int) (pointF3.y - pointF1.y);
                }
            }
            Log.e(TAG, "bitmap: width" + bitmap.getWidth() + " Height:" + bitmap.getHeight());
            Log.e(TAG, "bWidth:" + bWidth + " bHeight:" + bHeight);
            Log.e(TAG, "x:" + ((int) pointF1.x - CROPPED_DIFF) + " y:" + ((int) pointF1.y - CROPPED_DIFF * (bHeight / bWidth)));
            Log.e(TAG, "bWidth:" + (bWidth + 2 * CROPPED_DIFF) + " bHeight:" + (bHeight + 2 * CROPPED_DIFF * (bHeight / bWidth)));

            // x moves CROPPED_DIFF to the left unless the corner lies within 10 px of the edge; in
            // the example 10 - 10 gives 0.
            int x;
            if (pointF1.x < CROPPED_DIFF) {
                x = (int) pointF1.x;
            } else {
                x = ((int) pointF1.x - CROPPED_DIFF);
            }

            // y moves down by CROPPED_DIFF times the integer height-to-width ratio unless that
            // passes the bitmap bottom; with 60 / 107 = 0 it stays 20, so the example cut is x 0,
            // y 20, 107 by 60.
            int y;
            if (pointF1.y + CROPPED_DIFF * (bHeight / bWidth) > bitmap.getHeight()) {
                y = ((int) pointF1.y);
            } else {
                y = ((int) pointF1.y + CROPPED_DIFF * (bHeight / bWidth));
            }

            // The cut keeps the measured width and height; the margins only move its origin.
            Bitmap croppedBitmap = Bitmap.createBitmap(
                    bitmap, x, y
                    , bWidth
                    , bHeight);

            identityOcrAutoPhoneBg.setImageBitmap(croppedBitmap);

            // The view is laid exactly over the mask using the rectMaskView field, which
            // getRectMarkView fills during initUI, and FIT_XY stretches the cut to it.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) identityOcrAutoPhoneBg.getLayoutParams();
            layoutParams.width = (int) rectMaskView.getRectWidth();
            layoutParams.height = (int) rectMaskView.getRectHeigth();
            layoutParams.leftMargin = (int) rectMaskView.getRectLeft();
            layoutParams.topMargin = (int) rectMaskView.getRectTop();
            identityOcrAutoPhoneBg.setLayoutParams(layoutParams);

            identityOcrAutoPhoneBg.setScaleType(ImageView.ScaleType.FIT_XY);

            // Slides the picture from 250 px below into place over 500 ms.
            PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 250, 0);
            ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(identityOcrAutoPhoneBg, pvhY);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(animation);
            animatorSet.setDuration(500);
            animatorSet.start();
        }
    }


    /**
     * 显示照片，并按遮罩区域裁剪
     *
     * @param bitmap
     */
    private void onPictureTaked(Bitmap bitmap,
                                boolean isAuto,
                                Attr attr) {
        // Records the picture and puts the page into its submit state: album entry, mode toggle
        // and shutter hidden, submit button and the side's submit tip shown. A null bitmap changes
        // nothing.
        if (bitmap == null) {
            return;
        }
        ocrPhotoTakenPicture = bitmap;
        //手动拍照时直接显示整张照片
        if (!isAuto) {
            // A manual shot is shown whole over the preview; an auto result shows only its cut.
            ImageView photoTakenBackground = findViewById(R.id.identity_ocr_photo_taken_background);
            if (null != photoTakenBackground) {
                photoTakenBackground.setVisibility(View.VISIBLE);
                photoTakenBackground.setImageBitmap(ocrPhotoTakenPicture);
            }
        } else {
            showAutoPicture(bitmap, attr);
        }


        LinearLayout selectPhotoLayout = getSelectPhotoLayout();
        if (null != selectPhotoLayout) {
            selectPhotoLayout.setVisibility(View.GONE);
        }

        ImageView submitPicture = getSubmitIcon();
        if (null != submitPicture) {
            submitPicture.setVisibility(View.VISIBLE);
        }

        LinearLayout autoScanLayout = getAutoScanLayout();
        autoScanLayout.setVisibility(View.GONE);

        ImageView imageView = getOrcTakePhotoImage();
        if (null != imageView) {
            imageView.setVisibility(View.INVISIBLE);
        }

        TextView textPictureTakenTips = findViewById(R.id.identity_ocr_front_card_tips_text_view);
        if (null != textPictureTakenTips) {
            textPictureTakenTips.setText("");
        }

        TextView textViewSubmit = getOcrSubmitPhoneTip();
        if (null != textViewSubmit) {
            if (OcrType.OT_PHOTO_FRONT == ocrType) {
                textViewSubmit.setText(R.string.identity_ocr_photo_submit_front_tips);
            } else if (OcrType.OT_PHOTO_BACK == ocrType) {
                textViewSubmit.setText(R.string.identity_ocr_photo_submit_back_tips);
            } else if (OcrType.OT_PHOTO_THIRD == ocrType) {
                textViewSubmit.setText(R.string.identity_ocr_photo_submit_back_tips);
            } else{
                textViewSubmit.setText(R.string.identity_ocr_photo_submit_3d_tips);
            }
            textViewSubmit.setVisibility(View.VISIBLE);
        }

        // The crop rect is the scan view's hole in fractions of the view size. Example: hole left
        // 60 and width 960 in a 1080 px wide view give left 0.0556 and right 0.9444.
        int w = identityScanView.getWidth();
        int h = identityScanView.getHeight();
        RectF rectF = new RectF();
        rectF.left = identityScanView.getHoleLeft() / w;
        rectF.top = identityScanView.getHoleTop() / h;
        rectF.right = rectF.left + identityScanView.getHoleWidth() / w;
        rectF.bottom = rectF.top + identityScanView.getHoleHeight() / h;
        Log.d(TAG, "cropBitmap:" + rectF);

        // MiscUtil.cropBitmap applies the fractional rect to the full picture, so the crop follows
        // the hole whatever the picture's pixel size.
        Bitmap bitmapcrop = MiscUtil.cropBitmap(bitmap, rectF); //获取卡掩码之间的区域
        int maxCropWidth = (int) IdentityCenter.getInstance().getPictureMaxWidth();
        // A configured width of 0 or less falls back to 480 px for the crop and 640 px for the
        // origin picture.
        maxCropWidth = (maxCropWidth <= 0 ? 480 : maxCropWidth);
        ocrCropBitmap = MiscUtil.scaleBitmap(bitmapcrop, maxCropWidth);

        int maxOriWidth = (int) IdentityCenter.getInstance().getOriPicMaxWidth();
        maxOriWidth = (maxOriWidth <= 0 ? 640 : maxOriWidth);
        ocrOriginBitmap = MiscUtil.scaleBitmap(ocrPhotoTakenPicture, maxOriWidth);
    }


    /**
     * 提交此图
     */
    private void onClickSubmitPhoto() {
        // Uploads the current side to OSS: the crop goes to the side's slot and, for a
        // camera-taken front, the scaled whole picture goes to slot 5. The loading overlay stays
        // up until a later uiHandler outcome hides it.
        showLoadingOverlay(true);
        OssClientHelper.getInstance().init();
        OSSConfig ossConfig = IdentityCenter.getInstance().getOssConfig();
        if (null == ossConfig || ossConfig.FileNamePrefix == null || ossConfig.OssEndPoint == null || ossConfig.AccessKeyId == null || ossConfig.AccessKeySecret == null) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "submitPhoto",
                    new String[]{"status", "error", "errMsg", "ossConfig is null."});
            // Nothing can be uploaded: it goes on as a failed upload does, which hides the overlay.
            uiHandler.sendEmptyMessage(UI_OCR_PHOTO_OSS_UPLOAD_ERROR);
            return;
        }
        // The crop is encrypted under the same check as in onMessageOSSSuccess; a null result goes
        // to the OCR-error dialog instead of an upload.
        byte[] takenPictureContent = MiscUtil.bitmap2Bytes(ocrCropBitmap);
        if (cryptoManager != null && cryptoManager.ismEncUp() && null != takenPictureContent) {
            takenPictureContent = cryptoManager.encrypt(takenPictureContent);
        }
        if (null == takenPictureContent) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "submitPhoto",
                    new String[]{"status", "error", "errMsg", "ocrCropBitmap is null."});
            // The retry dialog hides the overlay and lets the side be captured again.
            uiHandler.sendEmptyMessage(UI_OCR_PHOTO_IDENTITY_OCR_ERROR);
            return;
        }

        String ossFileName = "";
        String ossOriginFileName = "";
        if (OcrType.OT_PHOTO_FRONT == ocrType) {
            ossFileName = MiscUtil.genOssFileName(ossConfig.FileNamePrefix, OSS_FILE_TYPE_OCRIDFACE, "jpeg");
            OssClientHelper.getInstance().addUploadFile(1,
                    ossConfig.BucketName,
                    ossFileName,
                    takenPictureContent);
            //如果是相册照片，则不上传原图
            if (!isVerifyAlbumPhoto) {
                // Only a camera-taken front adds the origin upload; if it cannot be encoded this
                // is logged and the crop upload still runs.
                byte[] takenPictureContentOrigin = MiscUtil.bitmap2Bytes(ocrOriginBitmap);
                if (cryptoManager != null && cryptoManager.ismEncUp() && null != takenPictureContentOrigin) {
                    takenPictureContentOrigin = cryptoManager.encrypt(takenPictureContentOrigin);
                }
                if (null == takenPictureContentOrigin) {
                    RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "submitPhoto",
                            new String[]{"status", "error", "errMsg", "ocrOriginBitmap is null."});
                } else {
                    ossOriginFileName = MiscUtil.genOssFileName(ossConfig.FileNamePrefix, OSS_FILE_TYPE_OCRIDORIGIN, "jpeg");
                    OssClientHelper.getInstance().addUploadFile(5,
                            ossConfig.BucketName,
                            ossOriginFileName,
                            takenPictureContentOrigin);
                }
            }
        } else if (OcrType.OT_PHOTO_BACK == ocrType) {
            ossFileName = MiscUtil.genOssFileName(ossConfig.FileNamePrefix, OSS_FILE_TYPE_OCRIDBACK, "jpeg");
            OssClientHelper.getInstance().addUploadFile(2,
                    ossConfig.BucketName,
                    ossFileName,
                    takenPictureContent);
        } else if (OcrType.OT_PHOTO_THIRD == ocrType) {
            ossFileName = MiscUtil.genOssFileName(ossConfig.FileNamePrefix, OSS_FILE_TYPE_OCRIDTHRID, "jpeg");
            OssClientHelper.getInstance().addUploadFile(11,
                    ossConfig.BucketName,
                    ossFileName,
                    takenPictureContent);
        } else if (OcrType.OT_PHOTO_BACK_3D == ocrType) {
            ossFileName = MiscUtil.genOssFileName(ossConfig.FileNamePrefix, OSS_FILE_TYPE_OCRIDBACK_3D, "jpeg");
            OssClientHelper.getInstance().addUploadFile(20,
                    ossConfig.BucketName,
                    ossFileName,
                    takenPictureContent);
        } else if (OcrType.OT_PHOTO_FRONT_3D == ocrType) {
            ossFileName = MiscUtil.genOssFileName(ossConfig.FileNamePrefix, OSS_FILE_TYPE_OCRIDFACE_3D, "jpeg");
            OssClientHelper.getInstance().addUploadFile(10,
                    ossConfig.BucketName,
                    ossFileName,
                    takenPictureContent);
        } else {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "submitPhoto",
                    new String[]{"status", "error", "errMsg", "ocrType is " + ocrType});
            return;
        }
        // Logs the crop and origin sizes; both bitmaps come from onPictureTaked or
        // pictureCompressSuccess.
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "submitPhoto",
                new String[]{"status", "success",
                        "ocrType", String.valueOf(ocrType),
                        "ossFileName", ossFileName,
                        "ossOriginFileName", ossOriginFileName,
                        "w", String.valueOf(ocrCropBitmap.getWidth()),
                        "h", String.valueOf(ocrCropBitmap.getHeight()),
                        "oriW", String.valueOf(ocrOriginBitmap.getWidth()),
                        "oriH", String.valueOf(ocrOriginBitmap.getHeight())});

        long time = System.currentTimeMillis();
        // Upload callbacks record each stored file name in IdentityCenter by slot, and onFinish
        // decides whether the OCR step starts.
        OssClientHelper.getInstance().startUploadFiles(this,
                ossConfig.OssEndPoint,
                ossConfig.AccessKeyId,
                ossConfig.AccessKeySecret,
                ossConfig.SecurityToken,
                new OssClientHelper.OssClientUploadListener() {
                    @Override
                    public boolean onUploadSuccess(int idx, String bucketName, String fileName) {
                        // Slots match the addUploadFile calls above; any other slot is logged and
                        // answered false.
                        if (1 == idx) {
                            IdentityCenter.getInstance().setOcrIdCardFrontOss(fileName);
                        } else if (5 == idx) {
                            IdentityCenter.getInstance().setOcrIdCardOriginOss(fileName, true);
                        } else if (2 == idx) {
                            IdentityCenter.getInstance().setOcrIdCardBackOss(fileName);
                        } else if (11 == idx) {
                            IdentityCenter.getInstance().setOcrIdCardThirdOss(fileName);
                        } else if (20 == idx) {
                            IdentityCenter.getInstance().setOcrIdCardBackOss3D(fileName);
                        } else if (10 == idx) {
                            IdentityCenter.getInstance().setOcrIdCardFrontOss3D(fileName);
                        } else {
                            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "cardOssUploadRes",
                                    new String[]{"status", "index error", "idx", String.valueOf(idx),
                                            "ocrType", String.valueOf(ocrType),
                                            "bucketName", bucketName,
                                            "fileName", fileName});
                            return false;
                        }
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "cardOssUploadRes",
                                new String[]{"status", "success", "idx", String.valueOf(idx),
                                        "ocrType", String.valueOf(ocrType),
                                        "bucketName", bucketName,
                                        "fileName", fileName});
                        return true;
                    }

                    @Override
                    public boolean onUploadError(int idx, String bucketName, String fileName, String errMsg) {
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "cardOssUploadRes",
                                new String[]{"status", "error", "idx", String.valueOf(idx),
                                        "ocrType", String.valueOf(ocrType),
                                        "bucketName", bucketName,
                                        "fileName", fileName,
                                        "errMsg", errMsg});

                        // An origin failure is recorded in IdentityCenter and does not stop the
                        // flow. Any other failure sends the upload-error message, which still
                        // starts OCR with the retry flag.
                        if (5 == idx) {
                            //原图上传失败，不发送错误消息，继续走业务流程
                            IdentityCenter.getInstance().setOcrIdCardOriginOss(fileName, false);
                        } else {
                            uiHandler.sendEmptyMessage(UI_OCR_PHOTO_OSS_UPLOAD_ERROR);
                        }
                        return false;
                    }

                    @Override
                    public void onFinish(int uploadCnt, int successCnt) {
                        String timeCost = String.valueOf((System.currentTimeMillis() - time) / 1000.0) + "s";
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "cardOssUploadCost",
                                new String[]{"status", "finish", "uploadCnt", String.valueOf(uploadCnt), "successCnt", String.valueOf(successCnt), "timeCost", timeCost});
                        // All uploads must succeed, except that one failure is forgiven when
                        // IdentityCenter reports the origin upload as failed. Example: front crop
                        // and origin sent, origin fails: uploadCnt 2 equals successCnt 1 plus 1,
                        // so OCR starts.
                        if (uploadCnt == (successCnt + (IdentityCenter.getInstance().getOcrIdCardOriginOssSucceed() ? 0 : 1))) {
                            uiHandler.sendEmptyMessage(UI_OCR_PHOTO_OSS_UPLOAD_SUCCESS);
                        }
                    }
                });
    }


    /**
     * 切换OCR证件类型
     *
     * @param type
     */
    private void switchOCRType(OcrType type) {
        // Resets the page for a side, new or repeated: stores the type, drops the last shot,
        // enables the buttons, restores the tips, hides the result views, alert, loading frame and
        // submit button, reapplies the album rule and swaps the mask. isVerify is left to the
        // caller.
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "switchOCRType", new String[]{"ocrType", String.valueOf(type)});
        ocrType = type;
        // Only the full picture is cleared; ocrCropBitmap and ocrOriginBitmap keep their values
        // until the next shot.
        ocrPhotoTakenPicture = null;
        enableBarButtons(true);
        enableTakePhotoButton(true);
        enableSelectPhotoButton(true);
        enableSubmitButton(true);

        TextView scanTipsTextView = findViewById(R.id.identity_ocr_front_card_tips_text_view);
        if (null != scanTipsTextView) {
            scanTipsTextView.setText(getScanMaskTips());
        }
        ImageView image_auto_scan = getOcrAutoPhoneBg();
        image_auto_scan.setVisibility(View.GONE);
        View bottomButtons = findViewById(R.id.identity_ocr_photo_bottom_buttons);
        if (null != bottomButtons) {
            bottomButtons.setVisibility(View.VISIBLE);
        }
        //隐藏完成提示
        View bottomButtonsTips = getOcrSubmitPhoneTip();
        if (null != bottomButtonsTips) {
            bottomButtonsTips.setVisibility(View.INVISIBLE);
        }

        IdentityAlertOverlay identityAlertOverlay = findViewById(R.id.identity_alert_overlay);
        if (null != identityAlertOverlay) {
            identityAlertOverlay.setVisibility(View.INVISIBLE);
        }

        if (null != loadingFrame) {
            loadingFrame.setVisibility(View.INVISIBLE);
        }

        ImageView imageViewFinish = findViewById(R.id.identity_ocr_img_comm_finish);
        if (null != imageViewFinish) {
            imageViewFinish.setVisibility(View.INVISIBLE);
        }

        ImageView btnPhotoSubmit = getSubmitIcon();
        if (null != btnPhotoSubmit) {
            btnPhotoSubmit.setVisibility(View.GONE);
        }

        LinearLayout selectPhotoLayout = getSelectPhotoLayout();
        if (null != selectPhotoLayout) {
            selectPhotoLayout.setVisibility(View.VISIBLE);
        }

        LinearLayout selectLayout = getSelectPhotoLayout();
        if (null != selectLayout) {
            if (IdentityInnerParams.ENABLE_SHOW_ALBUM_ICON) {
                selectLayout.setVisibility(View.VISIBLE);
            } else {
                //业务层控制是否显示“选择照片”按钮
                selectLayout.setVisibility(View.GONE);
            }
        }

        ImageView imageViewBackground = findViewById(R.id.identity_ocr_photo_taken_background);
        if (null != imageViewBackground) {
            imageViewBackground.setVisibility(View.INVISIBLE);
        }

        identityScanView.setHolePicture(getScanMaskPicture(),ocrType == OcrType.OT_PHOTO_FRONT,IdentityConst.CardType.CT_PASSPORT.equals(docType));
        identityScanView.changePreviewRect(ocrType);
    }

    /**
     * 重新取得当前的扫描方式
     */
    private void remakeOcrTypeWayUI() {
        // Restores the input mode after a dialog or a retry: "auto" reapplies the current choice
        // and does nothing while it is NONE; "shoot" and "scan" reapply their single mode.
        if ("auto".equals(IdentityCenter.getInstance().getOcrModels())) {
            if (MANUAL.equals(currentDocInputMode)) {
                switchOcrManualTake();
            } else if (SCAN.equals(currentDocInputMode)) {
                switchOcrAutoScan();
            }
        } else if ("shoot".equals(IdentityCenter.getInstance().getOcrModels())) {
            remakeOnlyTakePhoneWay();
        } else if ("scan".equals(IdentityCenter.getInstance().getOcrModels())) {
            remakeOnlyScanWay();
        }
    }


    //======================================================================
    //重新开启只有手动拍照方式 （来重新开启方式时的UI调整）
    private void remakeOnlyTakePhoneWay() {
        // Shoot-only: toggle hidden, shutter shown.
        LinearLayout linearLayout = getAutoScanLayout();
        linearLayout.setVisibility(View.GONE);
        ImageView orcTakePhotoImage = getOrcTakePhotoImage();
        orcTakePhotoImage.setVisibility(View.VISIBLE);
        currentDocInputMode = MANUAL;
    }

    //重新开启只有扫描方式 （来重新开启方式时的UI调整）
    private void remakeOnlyScanWay() {
        LinearLayout autoScanLayout = getAutoScanLayout();
        autoScanLayout.setVisibility(View.GONE);
        ImageView orcTakePhotoImage = getOrcTakePhotoImage();
        orcTakePhotoImage.setVisibility(View.GONE);
        // Scan-only: toggle and shutter hidden, the animation stopped and then started again.
        identityScanView.stopScanAnimation();
        identityScanView.startScanAnimation();
        currentDocInputMode = SCAN;
    }

    //======================================================================

    private void setIdentityOcrUIState(boolean success) {
        // Shows the finish or fail mark and, for the front and back sides, the matching tip.
        ImageView imageSuccess = findViewById(R.id.identity_ocr_img_comm_finish);
        if (null != imageSuccess) {
            if (success) {
                imageSuccess.setImageResource(R.drawable.identity_ocr_img_comm_finish);
            } else {
                imageSuccess.setImageResource(R.drawable.identity_ocr_img_comm_fail);
            }
            imageSuccess.setVisibility(View.VISIBLE);
        }
        TextView textSuccess = findViewById(R.id.identity_ocr_front_card_tips_text_view);
        if (null != textSuccess) {
            if (OcrType.OT_PHOTO_FRONT == ocrType) {
                if (success) {
                    textSuccess.setText(R.string.identity_ocr_scan_success_tips);
                } else {
                    textSuccess.setText(R.string.identity_ocr_photo_fail_tips);
                }
            } else if (OcrType.OT_PHOTO_BACK == ocrType) {
                if (success) {
                    textSuccess.setText(R.string.identity_ocr_scan_success_tips);
                } else {
                    textSuccess.setText(R.string.identity_ocr_photo_fail_tips);
                }
            }
        }

        // On success the bottom buttons and submit tip are hidden until switchOCRType shows them
        // for the next side.
        if (success) {
            View bottomButtons = findViewById(R.id.identity_ocr_photo_bottom_buttons);
            if (null != bottomButtons) {
                bottomButtons.setVisibility(View.INVISIBLE);
            }
            View bottomTips = getOcrSubmitPhoneTip();
            if (null != bottomTips) {
                bottomTips.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * 退出对话框
     */
    @Override
    public void onBackPressed() {
        // The back key asks to leave: OK exits with CODE_USER_BACK.
        showMessageBox(getResources().getString(R.string.identity_ocr_alert_title), "", getResources().getString(R.string.identity_ocr_alert_ok_text), getResources().getString(R.string.identity_ocr_alert_cancel_text), "ocr_exit_code",
                new MessageBoxCB() {
                    public void onOK() {
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "userBack", new String[]{"type", "keyBack"});
                        sendErrorCode(IdentityConst.CodeConstants.CODE_USER_BACK);
                    }

                    public void onCancel() {
                        // Back left the capture timeout pending, so it is replaced, not doubled.
                        removeTimeOutMessage();
                        sendTimeOutMessage();
                    }
                });
    }

    /**
     * Empty hook that processImage(CameraData) calls before building each frame.
     */
    @Override
    public void preProcess() {

    }

    @Override
    public boolean processImage(Frame frame) {
        // Hands the frame to the doc service when there is one; false is returned whatever the
        // service does.
        if (baseIdentityDocService != null) {
            baseIdentityDocService.processImage(frame);
        }
        return false;
    }

    /**
     * Wraps the NV21 preview data with its colour width, height and rotation into a Frame; the
     * last two arguments are passed as 0.
     */
    void processImage(CameraData cameraData) {
        if (baseIdentityDocService != null) {
            preProcess();
            Frame frame = new Frame(cameraData.nv21,
                    cameraData.getColorWidth(),
                    cameraData.getColorHeight(),
                    cameraData.getRotateAngle(),
                    0, 0);
            Log.d(TAG, "processImage >>>> : [frame]:width" + frame.width + " height" + frame.height);
            processImage(frame);
        }
    }

    /**
     * 切割图片 完成，提供此图
     *
     * @param content
     * @param attr
     * @return
     */
    @Override
    public boolean onComplete(Bitmap content, Attr attr) {
        // The first result while isVerify is clear wins: the flag is set before verify runs, so
        // later results are ignored until a retry or a new side clears it.
        if (!isVerify.get()) {
            isVerify.set(true);
            verify(content, attr);
        }
        return false;
    }

    private void verify(final Bitmap content, final Attr attr) {
        // Removes the capture timeout, then on the handler's thread stops the animation, shows the
        // result as an auto shot and asks the camera for a picture whose bitmap is not used. The
        // page then waits on the submit button.
        removeTimeOutMessage();
        //扫描成功，显示结果并内部执行拍照
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                xLogger.d("CardScanActivity onComplete >>>> : [content]:" + content + "  [attr]:" + Arrays.toString(attr.points));
                identityScanView.stopScanAnimation();
                onPictureTaked(content, true, attr);
                //内部触发拍照
                ICameraInterface cameraInterface = mCameraSurfaceView.getCameraInterface();
                if (null != cameraInterface) {
                    cameraInterface.takePhoto(new ICameraTakePicture() {
                        @Override
                        public void onTakenPicture(Bitmap bitmap) {

                        }
                    });
                }
            }
        });
    }

    /**
     * 自动扫描状态更新。
     * 目前该方法 暂无用
     *
     * @param state
     * @param attr
     * @param extraInfo
     * @return
     */
    @Override
    public boolean onStateUpdated(State state, Attr attr, Map<String, Object> extraInfo) {
        return false;
    }


    /**
     * 业务返回事件，仅记录日志
     *
     * @param eventCode
     * @param message
     * @return
     */
    @Override
    public boolean onEvent(int eventCode, String message) {
        xLogger.d("CardScanActivity onEvent >>>> : [eventCode]:" + eventCode + "  [message]:" + message);
        return false;
    }


    /**
     * 启用/禁用按钮
     *
     * @param bEnable
     */
    private void enableButtons(boolean bEnable) {
        // Enables or disables the close, shutter, submit and album buttons together.
        enableBarButtons(bEnable);
        enableTakePhotoButton(bEnable);
        enableSubmitButton(bEnable);
        enableSelectPhotoButton(bEnable);
    }

    private void showMessageBox(String title, String message, String confirmText, String cancelText, String errCode, final MessageBoxCB messageBoxCB) {
        // The appearance is logged even when a dialog is already up and the call returns.
        RecordService.recordOcrAlertAppear(errCode);
        if (isShowMessageBox) {
            //避免重复事件
            return;
        }

        // Posted so the scan animation pauses on the handler's thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                identityScanView.puaseScanAnimation();
            }
        });

        // The doc service is reset whenever a dialog opens, and onPreviewFrame passes no frames
        // while the overlay is visible.
        resetDocService();
        isShowMessageBox = true;
        //退出弹窗
        IdentityAlertOverlay identityAlertOverlay = findViewById(R.id.identity_alert_overlay);
        if (null != identityAlertOverlay) {
            // Buttons stay disabled while the dialog shows; a second button appears only when
            // cancelText is given.
            enableButtons(false);
            identityAlertOverlay.setTitleText(title);
            identityAlertOverlay.setMessageText(message);
            if (null != cancelText) {
                identityAlertOverlay.setCancelText(cancelText);
                identityAlertOverlay.setButtonType(true);
            } else {
                identityAlertOverlay.setButtonType(false);
            }
            identityAlertOverlay.setConfirmText(confirmText);
            identityAlertOverlay.setVisibility(View.VISIBLE);
            // errCode also selects the custom dialog config and tags the alert logs.
            CustomConfigUtil.applyDialogConfig(identityAlertOverlay, CustomConfigUtil.getOCrDialogConfig(errCode));
            identityAlertOverlay.setCommAlertOverlayListener(new IdentityAlertOverlay.CommAlertOverlayListener() {
                @Override
                public void onCancel() {
                    RecordService.recordOcrAlertCancel(errCode);
                    RecordService.recordOcrAlertClose(errCode);
                    // The flag and buttons are restored only when a callback was given. After
                    // Cancel the input mode is restored only when no picture is being handled;
                    // after OK it is restored in every case.
                    if (null != messageBoxCB) {
                        messageBoxCB.onCancel();
                        enableButtons(true);
                        isShowMessageBox = false;
                    }
                    if (!isVerify.get()) {
                        remakeOcrTypeWayUI();
                    }
                }

                @Override
                public void onConfirm() {
                    RecordService.recordOcrAlertConfirm(errCode);
                    RecordService.recordOcrAlertClose(errCode);
                    if (null != messageBoxCB) {
                        messageBoxCB.onOK();
                        enableButtons(true);
                        isShowMessageBox = false;
                    }
                    remakeOcrTypeWayUI();
                }
            });
        }
    }


    /**
     * Dialog answers for showMessageBox: onOK for the confirm button, onCancel for the other.
     */
    public interface MessageBoxCB {
        void onOK();

        void onCancel();
    }


    @Override
    public void onDestroy() {
        // Releases the camera, clears every pending uiHandler message, clears the scan view,
        // releases the doc service, resets the side index, logs the page time and flushes the log.
        super.onDestroy();

        Log.i(TAG, "onDestroy");
        if (mCameraSurfaceView != null) {
            mCameraSurfaceView.releaseCamera();
            mCameraSurfaceView = null;
        }
        removeTimeOutMessage();
        // Nothing pending, such as the 120 s limit, may run on the destroyed page.
        uiHandler.removeCallbacksAndMessages(null);
        showLoadingOverlay(false);
        if (identityScanView != null) {
            identityScanView.stopScanAnimation();
            identityScanView.setHolePicture(null,true,false);

            identityScanView.clearAnimation();
            identityScanView.removeAllViews();
            identityScanView = null;
        }
        if (baseIdentityDocService != null) {
            baseIdentityDocService.release();
        }
        currentOcrIndex = 0;
        String timeCost = String.valueOf((System.currentTimeMillis() - startTime) / 1000.0) + "s";
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "destroyCardScanActivity", new String[]{"timeCost", timeCost});
        RecordService.getInstance().flush();
        cryptoManager = null;
    }


    //=================================页面路由跳转===========================================

    /**
     * 路由页面跳转
     *
     * @param activityCls
     * @param <T>
     */
    public <T> void navigatePage(Class<T> activityCls) {
        // Starts the given page and passes the time left of the 120 s budget as "sdkMaxTimeout".
        // Example: 45 s after sdkStartTime gives 75000; past 120 s the value is negative.
        Intent intent = new Intent(CardScanProActivity.this, activityCls);
        long currentTime = System.currentTimeMillis();
        intent.putExtra("sdkMaxTimeout", 120000L - (currentTime - sdkStartTime));
        startActivity(intent);
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "navigateResultPage", new String[]{"status", "success"});
    }


    @Override
    public void onSurfaceCreated() {
    }

    public void resetDocService() {
        if (baseIdentityDocService != null) {
            baseIdentityDocService.reset();
        }
    }

    /**
     * SurfaceView 大小调整，此时窗口已经初始化完成
     * 矫正预览宽高
     *
     * @param previewWidth
     * @param previewHeight
     */
    @Override
    public void onSurfaceChanged(double previewWidth, double previewHeight) {
        // Fits the camera view to the preview aspect: for a portrait preview the width is kept and
        // the height derived, otherwise the height is kept and the width derived. Example: preview
        // 720x1280 in a 1080 px wide view gives height 1080 / 720 * 1280 = 1920.
        Log.d(TAG, "onSurfaceChanged, previewWidth=" + previewWidth + " previewHeight=" + previewHeight);
        if (mCameraSurfaceView == null) {
            return;
        }
        FrameLayout.LayoutParams textureViewLayout = (FrameLayout.LayoutParams) mCameraSurfaceView.getLayoutParams();
        if (textureViewLayout == null) {
            return;
        }
        if (previewWidth <= previewHeight) {
            textureViewLayout.width = mCameraSurfaceView.getWidth();
            textureViewLayout.height = (int) (textureViewLayout.width / (previewWidth * 1.0) * previewHeight);
            Log.d(TAG, "onSurfaceChanged, textureViewLayout width=" + textureViewLayout.width + "  textureViewLayout.height=" + textureViewLayout.height);
            mCameraSurfaceView.setLayoutParams(textureViewLayout);
            mCameraSurfaceView.setBackgroundColor(Color.TRANSPARENT);
            // The taken-picture view gets the same params object, so a still shot lines up with
            // the preview it covers.
            ImageView imageViewTaken = findViewById(R.id.identity_ocr_photo_taken_background);
            if (null != imageViewTaken) {
                imageViewTaken.setLayoutParams(textureViewLayout);
            }
        } else {
            textureViewLayout.height = mCameraSurfaceView.getHeight();
            textureViewLayout.width = (int) (textureViewLayout.height / (previewHeight * 1.0) * previewWidth);
            mCameraSurfaceView.setLayoutParams(textureViewLayout);
            mCameraSurfaceView.setBackgroundColor(Color.TRANSPARENT);

            ImageView imageViewTaken = findViewById(R.id.identity_ocr_photo_taken_background);
            if (null != imageViewTaken) {
                imageViewTaken.setLayoutParams(textureViewLayout);
            }

        }

        xLogger.d("SurfaceView 宽度:w=" + textureViewLayout.width + " h=" + textureViewLayout.height);
    }

    @Override
    public void onSurfaceDestroyed() {

    }

    /**
     * 相机错误回调
     *
     * @param error
     * @param ex
     */
    @Override
    public void onError(int error, Throwable ex) {
        //记录log
        RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "cameraError", new String[]{"code", String.valueOf(error)});
        // A camera error closes the page with the error number as the exit code; nothing is
        // reported to IdentityCenter here.
        finish(String.valueOf(error));
    }


    /**
     * Frames reach the doc service only in scan mode, with no picture being handled and no alert
     * visible.
     */
    @Override
    public void onPreviewFrame(CameraData data) {
        //扫描模式下处理预览帧
        if (!isVerify.get() && !hasShowMessageBox() && currentDocInputMode == SCAN) {
            processImage(data);
        }
    }


    /**
     * 显示Loading
     *
     * @param bShow
     */
    public void showLoadingOverlay(boolean bShow) {
        // Every button ends disabled here, whether showing or hiding, since enableButtons(false)
        // also disables the bar button. switchOCRType and the dialog answers enable them again.
        enableBarButtons(!bShow);
        enableButtons(false);
        if (null != loadingFrame) {
            loadingFrame.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
            // The loading text and its colour are applied each time, also when hiding.
            TextView tv = findViewById(R.id.system_loading_frame_tv);
            if (tv != null) {
                tv.setText(R.string.identity_processing);

                int loadingColor = CustomConfigUtil.ocrConfig.getOcrLoadingColor(R.color.identity_ocr_frame_color_withe);
                tv.setTextColor(loadingColor);
            }
        }
    }

    /**
     * The close button is the only bar button.
     */
    public void enableBarButtons(boolean bEnable) {
        ImageView btnCloseImageView = findViewById(R.id.identity_ocr_img_comm_close);
        if (null != btnCloseImageView) {
            btnCloseImageView.setEnabled(bEnable);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    void initScanOcrService() {
        // Looks the doc service up by class name and, on every call, initialises it with this
        // activity as its first two arguments, the mask points as JSON config and an empty map.
        baseIdentityDocService = IdentityServiceManager.getIdentityService(
                "com.aliyun.identity.service.ocr.IdentityDocService", BaseIdentityDocService.class);
        if (baseIdentityDocService != null) {
            JSONObject algorithmConfig = configDocConfig();
            //初始化OCR 参数
            baseIdentityDocService.init(this, this, algorithmConfig.toString(), null, new HashMap<>());
        } else {
            xLogger.d(TAG + "initScanOcr baseIdentityDocService is null");
        }
    }

    private JSONObject configDocConfig() {
        // fastjson writes the float array as a JSON array, for example
        // {"points":[0.1,0.2,0.9,0.2,0.9,0.6,0.1,0.6]}.
        JSONObject algorithmConfig = new JSONObject();
        algorithmConfig.put("points", rectPoints);
        return algorithmConfig;
    }

    public boolean hasShowMessageBox() {
        // Checks the overlay's visibility rather than isShowMessageBox, so it turns false as soon
        // as the overlay is hidden, for example by switchOCRType.
        IdentityAlertOverlay messageBoxView = getMessageBoxView();
        if (messageBoxView != null) {
            return messageBoxView.getVisibility() == View.VISIBLE;
        }
        return false;
    }



    //=================Lazy Load ligth UI==========================//

    public IdentityAlertOverlay getMessageBoxView() {
        return findViewById(R.id.identity_alert_overlay);
    }

    /**
     * Cached after the first successful lookup; showAutoPicture reads the field directly, so this
     * must have run first.
     */
    public RectMaskView getRectMarkView() {
        if (rectMaskView == null) {
            rectMaskView = findViewById(R.id.identity_rect_mask_view);
        }
        return rectMaskView;
    }

    protected ImageView getOrcTakePhotoImage() {
        if (identity_ocr_btn_take_photo == null) {
            identity_ocr_btn_take_photo = findViewById(R.id.identity_ocr_btn_take_photo);
        }
        return findViewById(R.id.identity_ocr_btn_take_photo);
    }

    /**
     * Cached after the first successful lookup; the callers use the result without null checks.
     */
    protected LinearLayout getAutoScanLayout() {
        if (ll_auto_scan_take == null) {
            ll_auto_scan_take = findViewById(R.id.ll_auto_scan_take);
        }
        return ll_auto_scan_take;
    }


    protected ImageView getAutoScanImage() {
        if (identity_ocr_btn_take_auto == null) {
            identity_ocr_btn_take_auto = findViewById(R.id.identity_ocr_btn_take_auto);
        }
        return identity_ocr_btn_take_auto;
    }

    protected TextView getAutoScanTextView() {
        if (identity_ocr_auto_take_tips == null) {
            identity_ocr_auto_take_tips = findViewById(R.id.identity_ocr_auto_take_tips);
        }
        return identity_ocr_auto_take_tips;
    }

    /**
     * Looked up again on each call, with no cache.
     */
    protected ImageView getSelectPhotoImage() {
        return findViewById(R.id.identity_ocr_btn_select_photo);
    }

    protected TextView getOcrSubmitPhoneTip() {
        return findViewById(R.id.identity_ocr_photo_taken_tips);
    }

    protected ImageView getOcrAutoPhoneBg() {
        if (identity_ocr_auto_phone_bg == null) {
            identity_ocr_auto_phone_bg = findViewById(R.id.identity_ocr_auto_phone_bg);
        }
        return identity_ocr_auto_phone_bg;
    }

    protected ImageView getSubmitIcon() {
        return findViewById(R.id.identity_ocr_btn_submit_photo);
    }

    protected LinearLayout getSelectPhotoLayout() {
        return findViewById(R.id.ll_select_photo);
    }


}
