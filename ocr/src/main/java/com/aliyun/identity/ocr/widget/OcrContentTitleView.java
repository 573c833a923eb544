/*
 * A TextView subclass with only the inflation constructor, so it is created from layouts and not
 * from code.
 */
package com.aliyun.identity.ocr.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A field's name on the result page.
 */
public class OcrContentTitleView extends TextView {

    public OcrContentTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
