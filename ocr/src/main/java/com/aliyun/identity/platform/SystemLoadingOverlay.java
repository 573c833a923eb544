/*
 * A FrameLayout holding one ProgressBar, centred at its own size; showing or hiding the overlay
 * shows or hides the spinner.
 */
package com.aliyun.identity.platform;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The loading view: a spinner.
 */
public class SystemLoadingOverlay extends FrameLayout {

    public SystemLoadingOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
