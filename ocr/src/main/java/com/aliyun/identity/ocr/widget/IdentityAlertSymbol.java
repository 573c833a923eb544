/*
 * Provides an alert overlay: it inflates the alert layout into itself as a FrameLayout and holds a
 * listener the caller sets for cancel and confirm. The one- and two-argument constructors both
 * pass through to the three-argument one.
 */
package com.aliyun.identity.ocr.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.aliyun.identity.ocr.R;

public class IdentityAlertSymbol extends FrameLayout {
    /**
     * Stays null until setCommAlertOverlayListener is called; it can be replaced at any time.
     */
    private CommAlertOverlayListener commAlertOverlayListener = null;

    public interface CommAlertOverlayListener {
        void onCancel();

        void onConfirm();
    }


    public void setCommAlertOverlayListener(CommAlertOverlayListener commAlertOverlayListener) {
        this.commAlertOverlayListener = commAlertOverlayListener;
    }

    public IdentityAlertSymbol(@NonNull Context context) {
        this(context, null);
    }

    public IdentityAlertSymbol(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IdentityAlertSymbol(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.identity_symbol_alert_layout, this);
    }
}
