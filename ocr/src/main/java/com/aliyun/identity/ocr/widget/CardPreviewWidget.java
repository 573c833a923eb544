/*
 * Shows scanned ID card images with a watermark, one card alone or front and back side by side.
 * The constructor inflates a layout with front and back ImageViews and hides both until a show or
 * set method runs. The show methods work out sizes from the screen width saved at construction,
 * then call setFrontCard and setBackCard. Those pass through initIDCardWatermark, which sizes the
 * view, draws the watermark text over the bitmap and rounds its corners. The watermark text is
 * IdentityInnerParams.WATER_MARK_TEXT when it is not empty, and otherwise a string resource.
 */
package com.aliyun.identity.ocr.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.aliyun.identity.ocr.MiscUtils;
import com.aliyun.identity.ocr.R;
import com.aliyun.identity.platform.IdentityInnerParams;
import com.aliyun.identity.platform.utils.MobileUtil;

public class CardPreviewWidget extends LinearLayout {
    private ImageView iv_front_card;
    private ImageView iv_back_card;
    /**
     * Screen width in pixels. Only the one- and two-argument constructors set it, so when the
     * three-argument constructor is called directly it stays 0.
     */
    int widthPixels;
    /**
     * Height-to-width ratio used when no back bitmap is given, so a width of 500 gives a height of
     * (int)(0.64285713 * 500) = 321.
     */
    private final float idcardImageScale = 0.64285713f;
    public CardPreviewWidget(Context context) {
        this(context, null);
    }

    public CardPreviewWidget(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
        // This runs after the delegated constructor has finished, so the views are already
        // inflated before the width is read.
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        widthPixels = dm.widthPixels;
    }

    public CardPreviewWidget(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View view = LayoutInflater.from(context).inflate(R.layout.identity_view_preview_ocr_result_layout,this);
        iv_front_card = view.findViewById(R.id.iv_front_card);
        iv_back_card = view.findViewById(R.id.iv_back_card);
        iv_front_card.setVisibility(GONE);
        iv_back_card.setVisibility(GONE);
    }

    public void showFrontCardPreview(@Nullable Bitmap bitmap){
        // The image is 20 dp narrower than the screen, matching the 10 dp left and right margins
        // set below, and its height is fixed at 200 dp.
        int width = widthPixels - MobileUtil.dp2px(getContext(), 20);
        setFrontCard(bitmap, width, MobileUtil.dp2px(getContext(), 200));
        // The cast needs iv_front_card's parent in the inflated layout to hand out LinearLayout
        // params.
        LinearLayout.LayoutParams layoutParams = (LayoutParams) iv_front_card.getLayoutParams();
        layoutParams.height = MobileUtil.dp2px(getContext(),200);
        layoutParams.width = width;
        layoutParams.leftMargin = MobileUtil.dp2px(getContext(), 10);
        layoutParams.rightMargin = MobileUtil.dp2px(getContext(), 10);
        iv_front_card.setLayoutParams(layoutParams);
        iv_front_card.setVisibility(VISIBLE);
    }

    /**
     * Both images are sized from the back bitmap's aspect ratio, so the front image takes the same
     * height as the back. Without a back bitmap the card's own ratio, idcardImageScale, is used.
     */
    public void showBothCardPreview(@Nullable Bitmap fBitmap, @Nullable Bitmap bBitmap){
        // 正反面水印显示
        int width = (widthPixels - MobileUtil.dp2px(getContext(), 30)) / 2;
        // For example, an 800x500 back bitmap gives a ratio of 0.625, so a width of 500 gives a
        // height of 312.
        float x = bBitmap != null ? ((float) bBitmap.getHeight()) / bBitmap.getWidth() : idcardImageScale;
        int height = (int) (x * width);
        LayoutParams layoutParamsF = (LayoutParams) iv_front_card.getLayoutParams();
        layoutParamsF.height = height;
        iv_front_card.setLayoutParams(layoutParamsF);
        layoutParamsF.leftMargin = MobileUtil.dp2px(getContext(), 10);

        LayoutParams layoutParamsB = (LayoutParams) iv_back_card.getLayoutParams();
        layoutParamsB.height = height;
        iv_back_card.setLayoutParams(layoutParamsB);
        layoutParamsB.leftMargin = MobileUtil.dp2px(getContext(), 10);
        layoutParamsB.rightMargin = MobileUtil.dp2px(getContext(), 10);
        // Both images get the same width and height, so the front one can be stretched when its
        // aspect ratio differs from the back's.
        setFrontCard(fBitmap, width, height);
        setBackCard(bBitmap, width, height);
        setMeasuredDimension(getWidth(), height);

    }

    public void setFrontCard(@Nullable Bitmap bitmap) {
        // Defaults to half the screen width and a height of 200 dp.
        setFrontCard(bitmap, widthPixels/2, MobileUtil.dp2px(getContext(),200));
    }

    public void setFrontCard(@Nullable Bitmap bitmap, int width, int height) {
        iv_front_card.setVisibility(VISIBLE);
        initIDCardWatermark(iv_front_card, bitmap, width, height);
    }

    public void setBackCard(@Nullable Bitmap bitmap) {
        setBackCard(bitmap, widthPixels/2, MobileUtil.dp2px(getContext(),200));
    }

    public void setBackCard(@Nullable Bitmap bitmap, int width, int height) {
        initIDCardWatermark(iv_back_card, bitmap, width, height);
        iv_back_card.setVisibility(VISIBLE);
    }

    /**
     * When bitmap is null the view is only resized and keeps whatever image it had. The watermark
     * is built at the bitmap's own pixel size, not the view's size, so it lines up with the source
     * before rounding to the view's size with radius 10.
     */
    public void initIDCardWatermark(ImageView cardImageView, @Nullable Bitmap bitmap, int width, int height) {
        String txtMark = "";
        if(!TextUtils.isEmpty(IdentityInnerParams.WATER_MARK_TEXT)){
            txtMark = IdentityInnerParams.WATER_MARK_TEXT;
        }else {
            txtMark = getResources().getString(R.string.identity_ocr_alert_title_photo_identity_text_watermark);
        }
        // A null view is ignored, and so is the whole call, since the watermark cannot be applied
        // anywhere.
        if (null != cardImageView) {
            ViewGroup.LayoutParams layoutParams = cardImageView.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            cardImageView.setLayoutParams(layoutParams);
            if(bitmap!=null){
                Bitmap markBitmap = MiscUtils.createTextMarkBitmap(txtMark,
                        bitmap.getWidth(), bitmap.getHeight(),
                        (int) getResources().getDimension(R.dimen.identity_ocr_result_page_mark_text_size),
                        Color.WHITE, 204);
                if (markBitmap != null) {
                    Bitmap markedFrontCardImage = MiscUtils.mergeBitmap(bitmap, markBitmap);
                    if (null != markedFrontCardImage) {
                        markedFrontCardImage = MiscUtils.createRoundBitmap(markedFrontCardImage,
                                layoutParams.width,
                                layoutParams.height, 10);
                    } else {
                        // When merging fails, the unmarked original is still rounded and shown, so
                        // the card appears without a watermark.
                        markedFrontCardImage = MiscUtils.createRoundBitmap(bitmap,
                                layoutParams.width,
                                layoutParams.height, 10);
                    }
                    if (markedFrontCardImage != null) {
                        cardImageView.setImageBitmap(markedFrontCardImage);
                    }
                    // The overlay is recycled once merged; the caller's source bitmap is never
                    // recycled here.
                    if(!markBitmap.isRecycled()) {
                        markBitmap.recycle();
                    }
                }
            }

        }
    }
}
