/*
 * Hooks a screen implements: begin and end, a timer tick with elapsed and total time, back-key
 * handling, and a message box that reports its two buttons through MessageBoxCallBack.
 */
package com.aliyun.identity.base.api;

/**
 * What a verification screen shows on the flow's behalf.
 */
public interface IDTUICallBack {

    interface MessageBoxCallBack {
        void onOK();

        void onCancel();
    }

    void onVerifyBegin();

    void onVerifyEnd();

    void onTimeChanged(int passTime, int totalTime);

    boolean onBackPressed();

    boolean onMessageBoxShow(String title, String message, String passText, String cancelText,
                             String messageCode, MessageBoxCallBack callBack);

    void hideMessageBox();

    boolean hasShowMessageBox();
}
