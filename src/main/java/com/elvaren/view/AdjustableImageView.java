/*
 * Shows a bitmap and resizes this view's parent to follow the bitmap's orientation. After setting
 * the image, setImageBitmap replaces the parent's layout params with centered FrameLayout params
 * that have the same margin on every side. getParent() is cast to View, so the parent has to be
 * one.
 */
package com.elvaren.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class AdjustableImageView extends ImageView {
    private View depend;

    public AdjustableImageView(Context context) {
        super(context);
    }

    public AdjustableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageBitmap(Bitmap bm, int maxWidth, int maxHeight) {
        super.setImageBitmap(bm);

        // A null bitmap clears the image but leaves the parent's layout unchanged.
        if (bm == null)
            return;

        // 8 dp converted to pixels; density 2.0 gives 16 px, density 1.5 gives 12.
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);

        FrameLayout.LayoutParams paramsWide = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        paramsWide.gravity = Gravity.CENTER;
        paramsWide.setMargins(padding, padding, padding, padding);

        FrameLayout.LayoutParams paramsTall = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        paramsTall.gravity = Gravity.CENTER;
        paramsTall.setMargins(padding, padding, padding, padding);

        FrameLayout.LayoutParams paramsSquare = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        paramsSquare.gravity = Gravity.CENTER;
        paramsSquare.setMargins(padding, padding, padding, padding);

        // Landscape bitmaps fill the width with wrapped height, portrait ones fill the height with
        // wrapped width, and square ones fill both; e.g. 1920x1080 picks paramsWide.
        if (bm.getWidth() > bm.getHeight()) {
            ((View)getParent()).setLayoutParams(paramsWide);
        } else if (bm.getWidth() < bm.getHeight()) {
            ((View)getParent()).setLayoutParams(paramsTall);
        } else {
            ((View) getParent()).setLayoutParams(paramsSquare);
        }
    }
}
