/*
 * Inflates its layout into itself and routes both buttons to one listener. The setters fill in the
 * texts, and setButtonType picks one button or two. Either tap hides the overlay before the
 * listener runs, so a listener may show it again.
 */
package com.aliyun.identity.platform;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A message box over the screen: title, message, confirm and, for two buttons, cancel. A tap on a
 * button closes the box and then tells the listener.
 */
public class IdentityAlertOverlay extends FrameLayout {
    private final TextView title;
    private final TextView message;
    private final TextView confirm;
    private final TextView cancel;
    /**
     * May stay null, in which case a tap only hides the box.
     */
    private CommAlertOverlayListener listener;

    public interface CommAlertOverlayListener {
        void onCancel();

        void onConfirm();
    }

    public IdentityAlertOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.identity_alert_overlay, this);
        title = findViewById(R.id.identity_alert_title);
        message = findViewById(R.id.identity_alert_message);
        confirm = findViewById(R.id.identity_alert_confirm);
        cancel = findViewById(R.id.identity_alert_cancel);
        confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(GONE);
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(GONE);
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    public void setTitleText(String text) {
        title.setText(text);
    }

    public void setMessageText(String text) {
        message.setText(text);
        // Null or empty text hides the message row, so a title-only box shows no empty message.
        message.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }

    public void setConfirmText(String text) {
        confirm.setText(text);
    }

    public void setCancelText(String text) {
        cancel.setText(text);
    }

    /** True shows confirm and cancel, false confirm alone. */
    public void setButtonType(boolean twoButtons) {
        // Only cancel changes; confirm stays as the layout has it.
        cancel.setVisibility(twoButtons ? VISIBLE : GONE);
    }

    public void setCommAlertOverlayListener(CommAlertOverlayListener listener) {
        this.listener = listener;
    }
}
