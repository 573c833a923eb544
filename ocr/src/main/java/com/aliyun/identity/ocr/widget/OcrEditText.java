/*
 * An EditText subclass with only the inflation constructor, so it comes only from layout files.
 */
package com.aliyun.identity.ocr.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A field's editable value on the result page.
 */
public class OcrEditText extends EditText {

    public OcrEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
