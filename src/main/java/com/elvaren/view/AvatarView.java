/*
 * Circular avatar image with a thin two-tone ring. setImageBitmap wraps the bitmap in a circular,
 * dithered RoundedBitmapDrawable. onDraw draws the image, then two 1 px strokes on top: a
 * translucent dark ring at the edge and a translucent light ring one pixel inside it.
 */
package com.elvaren.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

public class AvatarView extends AppCompatImageView {
    private Paint outer;
    private Paint inner;

    public AvatarView(Context context) {
        super(context);
        createPaints();
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createPaints();
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createPaints();
    }

    /**
     * Paints are built once in each constructor and reused on every draw.
     */
    private void createPaints() {
        outer = new Paint(Paint.ANTI_ALIAS_FLAG);
        outer.setColor(Color.parseColor("#38000000"));
        outer.setStyle(Paint.Style.STROKE);
        outer.setStrokeWidth(1f);

        inner = new Paint(Paint.ANTI_ALIAS_FLAG);
        inner.setColor(Color.parseColor("#38ffffff"));
        inner.setStyle(Paint.Style.STROKE);
        inner.setStrokeWidth(1f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Center and radii all come from the width; e.g. width 96 gives center (48, 48) with rings
        // of radius 48 and 47.
        int radius = getWidth() / 2;
        canvas.drawCircle(radius, radius, radius, outer);
        canvas.drawCircle(radius, radius, radius - 1, inner);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bm);
        drawable.setDither(true);
        drawable.setCircular(true);
        super.setImageDrawable(drawable);
    }
}
