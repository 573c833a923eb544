/*
 * Shows the card sides the scan kept in IdentityCenter, with their recognised fields as an
 * editable list. Confirm, close, back and the timer all go through exit, which ends the flow once,
 * stops the timer and finishes the page.
 */
package com.aliyun.identity.ocr.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.aliyun.identity.ocr.R;
import com.aliyun.identity.ocr.ui.adapter.ItemBean;
import com.aliyun.identity.ocr.ui.adapter.OcrResultProAdapter;
import com.aliyun.identity.ocr.widget.CardPreviewWidget;
import com.aliyun.identity.platform.IdentityCenter;
import com.aliyun.identity.platform.IdentityConst;
import com.aliyun.identity.platform.IntlFaceBaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The PRO flow's result page: the card's sides as captured, and the recognised fields to check and
 * edit. Confirm keeps the edits in IdentityCenter and ends the flow with CODE_SUCCESS; close or back
 * ends it with CODE_USER_BACK; the SDK time left, the "sdkMaxTimeout" extra, ends it with
 * CODE_OCR_SDK_MAX_TIME_OUT.
 */
public class IDCardResultProActivity extends IntlFaceBaseActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted in onCreate with the "sdkMaxTimeout" delay, and removed on exit and on destroy.
     */
    private final Runnable sdkMaxTimeout = new Runnable() {
        @Override
        public void run() {
            exit(IdentityConst.CodeConstants.CODE_OCR_SDK_MAX_TIME_OUT);
        }
    };
    private OcrResultProAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_card_result_pro);
        final IdentityCenter center = IdentityCenter.getInstance();

        CardPreviewWidget preview = findViewById(R.id.identity_ocr_card_preview);
        Bitmap front = center.getOcrIdCardFrontRoiBitmap();
        Bitmap back = center.getOcrIdCardBackRoiBitmap();
        // With only a back image, nothing is previewed.
        if (front != null && back != null) {
            preview.showBothCardPreview(front, back);
        } else if (front != null) {
            preview.showFrontCardPreview(front);
        }

        List<ItemBean> items = new ArrayList<>();
        Map<String, Object> fields = center.getOcrCardProInfo();
        if (fields != null) {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                // Null values show as empty text, and the list follows the map's iteration order.
                items.add(new ItemBean(field.getKey(), field.getValue() == null ? "" : String.valueOf(field.getValue())));
            }
        }
        adapter = new OcrResultProAdapter(items);
        RecyclerView list = findViewById(R.id.identity_ocr_result_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        findViewById(R.id.identity_ocr_result_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter's list, holding the user's edits, replaces the stored fields before
                // the flow ends.
                center.setOcrCardProInfo(adapter.getDataList());
                exit(IdentityConst.CodeConstants.CODE_SUCCESS);
            }
        });
        findViewById(R.id.identity_ocr_result_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit(IdentityConst.CodeConstants.CODE_USER_BACK);
            }
        });
        // A missing or negative extra gives a delay of 0, so the timeout ends the flow as soon as
        // the main thread runs it.
        handler.postDelayed(sdkMaxTimeout, Math.max(0L, getIntent().getLongExtra("sdkMaxTimeout", 0L)));
    }

    @Override
    public void onBackPressed() {
        exit(IdentityConst.CodeConstants.CODE_USER_BACK);
    }

    private void exit(String code) {
        // A second call, such as the timer firing after confirm, does nothing, so the caller hears
        // only the first code.
        if (isFinishing()) {
            return;
        }
        handler.removeCallbacks(sdkMaxTimeout);
        IdentityCenter.getInstance().exitFlowVerify(code);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Removes the timer when the page goes away without exit, so it never fires after destroy.
        handler.removeCallbacks(sdkMaxTimeout);
        super.onDestroy();
    }
}
