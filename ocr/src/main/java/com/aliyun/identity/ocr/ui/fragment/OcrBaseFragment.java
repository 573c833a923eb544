/*
 * Base for the OCR fragments: it inflates and caches a root view, and shows a loading view while
 * verification runs. It fills and shows a message box that the subclass supplies, and forwards the
 * user's answer to the IDTCallBack set through setIDTCallBack. Subclasses give the layout and the
 * box, and may fill initView, which runs after the first inflation attempt. The callback's
 * countdown is paused while a box is open and resumed when either button is pressed. A result
 * returned for REQUEST_GET_RESULT becomes either a retake or a confirm.
 */
package com.aliyun.identity.ocr.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;

import com.aliyun.identity.base.api.IDTUICallBack;
import com.aliyun.identity.ocr.R;
import com.aliyun.identity.ocr.ui.IOcrFragment;
import com.aliyun.identity.platform.IdentityAlertOverlay;
import com.aliyun.identity.platform.IdentityConst;
import com.aliyun.identity.platform.log.RecordLevel;
import com.aliyun.identity.platform.log.RecordService;
import com.aliyun.identity.platform.utils.CustomConfigUtil;
import com.aliyun.identity.platform.utils.StringUtil;

public abstract class OcrBaseFragment extends Fragment implements IOcrFragment {
    /**
     * Built with the fragment, so it posts to the looper of the thread that created the fragment.
     */
    protected Handler mainHandler = new Handler();
    protected IDTCallBack callBack;
    public static final int REQUEST_GET_RESULT = 2;
    /**
     * Inflated once and kept across view destroy and recreate; it stays null if inflation threw.
     */
    protected View mRootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A later onCreateView reuses the cached root with its state and does not run initView
        // again. If inflation throws, the exception is recorded and initView still runs with no
        // root, so its findViewById calls get null; the next onCreateView then tries inflating
        // again.
        if (mRootView == null) {
            try {
                mRootView = inflater.inflate(getLayoutId(), container, false);
            }catch (Exception exception) {
                RecordService.getInstance().recordException(exception);
            }
            initView();
        } else {
            //缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除，解决错误 The specified child already has a parent
            ViewParent parent = mRootView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(mRootView);
            }
        }

        return mRootView;
    }

    protected void initView() {

    }

    /**
     * Searches the cached root rather than getView(), so it works inside initView before
     * onCreateView has returned; null when there is no root or no such view.
     */
    protected <T extends View> T findViewById(int id) {
        return mRootView != null ? mRootView.findViewById(id) : null;
    }

    protected abstract int getLayoutId();

    public abstract IdentityAlertOverlay getMessageBoxView();

    @Override
    public void onVerifyBegin() {
        showLoading();
    }

    @Override
    public void onVerifyEnd() {
        hideLoading();
    }

    /**
     * Both loading helpers do nothing when the layout has no process_loading_view.
     */
    protected void showLoading() {
        View progressLoadingView = findViewById(R.id.process_loading_view);
        if (progressLoadingView != null) {
            progressLoadingView.setVisibility(View.VISIBLE);
        }
    }

    protected void hideLoading() {
        View progressLoadingView = findViewById(R.id.process_loading_view);
        if (progressLoadingView != null) {
            progressLoadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTimeChanged(int passTime, int totalTime) {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean onMessageBoxShow(String title, String message, String passText, String cancelText, String messageCode, final IDTUICallBack.MessageBoxCallBack callBack) {
        // Pauses the countdown first so it cannot run out while the user reads the box.
        if (this.callBack != null) {
            this.callBack.onCountDownPause();
        }

        IdentityAlertOverlay messageBoxView = getMessageBoxView();
        if (messageBoxView != null) {
            messageBoxView.setTitleText(title);
            messageBoxView.setMessageText(message);
        }

        // A non-empty cancel text gives a two-button box; a null or empty one gives a single
        // confirm button.
        if (!StringUtil.isNullorEmpty(cancelText)) {
            if (messageBoxView != null) {
                messageBoxView.setCancelText(cancelText);
                messageBoxView.setButtonType(true);
            }
        } else {
            if (messageBoxView != null)
                messageBoxView.setButtonType(false);
        }
        if (messageBoxView != null) {
            messageBoxView.setConfirmText(passText);
            messageBoxView.setVisibility(View.VISIBLE);
        }

        CustomConfigUtil.applyDialogConfig(messageBoxView, CustomConfigUtil.getOCrDialogConfig(messageCode));
        if (messageBoxView != null) {
            // Inside this listener, callBack names the MessageBoxCallBack parameter, which hides
            // the field, so the field is reached as OcrBaseFragment.this.callBack. Either button
            // resumes the countdown and then notifies the caller, but only while the fragment's
            // IDTCallBack is set; otherwise the press reaches neither. The listener does not hide
            // the box.
            messageBoxView.setCommAlertOverlayListener(new IdentityAlertOverlay.CommAlertOverlayListener() {
                @Override
                public void onCancel() {
                    if (OcrBaseFragment.this.callBack != null) {
                        OcrBaseFragment.this.callBack.onCountDownResume();
                        callBack.onCancel();
                    }
                }

                @Override
                public void onConfirm() {
                    if (OcrBaseFragment.this.callBack != null) {
                        OcrBaseFragment.this.callBack.onCountDownResume();
                        callBack.onOK();
                    }
                }
            });
        }
        // Returns false whether or not a box was shown.
        return false;
    }

    @Override
    public void hideMessageBox() {
        IdentityAlertOverlay messageBoxView = getMessageBoxView();
        if (messageBoxView != null) {
            messageBoxView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean hasShowMessageBox() {
        // False when the subclass supplies no message box view.
        IdentityAlertOverlay messageBoxView = getMessageBoxView();
        if (messageBoxView != null) {
            return (messageBoxView.getVisibility() == View.VISIBLE);
        }
        return false;
    }

    /**
     * Slides the fragment's view horizontally over 250 ms on an accelerating curve. On entry it
     * moves from one view width to the left into place; on exit it moves from its place one width
     * to the left. With a width of 1080 px, entry runs translationX from -1080 to 0.
     */
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        AnimatorSet anim;
        ObjectAnimator translationCreate;
        if (enter) {
            translationCreate = ObjectAnimator.ofFloat(getView(), "translationX", -getView().getWidth(), 0);
        } else {
            translationCreate = ObjectAnimator.ofFloat(getView(), "translationX", 0, -getView().getWidth());
        }
        anim = new AnimatorSet();
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(250);
        anim.play(translationCreate);
        return anim;
    }

    /**
     * Asks the user to confirm leaving, with an empty message; "ocr_exit_code" selects the dialog
     * config. Confirming records a key-back event and sends CODE_USER_BACK through the
     * IDTCallBack. Cancelling adds nothing beyond the countdown resume done in the box listener.
     */
    public void showBackMessageBox() {
        onMessageBoxShow(getResources().getString(R.string.identity_ocr_alert_title), "", getResources()
                .getString(R.string.identity_ocr_alert_ok_text), getResources().getString(R.string.identity_ocr_alert_cancel_text),
                "ocr_exit_code", new IDTUICallBack.MessageBoxCallBack() {
                    @Override
                    public void onOK() {
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "userBack",
                                new String[]{"type", "keyBack"});
                        OcrBaseFragment.this.callBack.sendResponse(IdentityConst.CodeConstants.CODE_USER_BACK);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CANCELED means retake; every other result code, RESULT_OK included, confirms the
        // document. Other request codes are left to the superclass call above.
        if (requestCode == REQUEST_GET_RESULT) {
            if (resultCode == Activity.RESULT_CANCELED) {
                callBack.onReTakeClick();
            } else {
                callBack.onDocConfirm();
            }
        }
    }

    @Override
    public void setIDTCallBack(IDTCallBack callBack) {
        this.callBack = callBack;
    }
}
