/*
 * Circular gauge that fills from the bottom by a percentage. onDraw first paints the background
 * color and a filled disc inset by innerOffset. It then covers the top (100 - percent) percent of
 * the height with a background-colored rectangle and finishes with an outline circle at the full
 * radius. setProgress stores the percentage and requests a redraw.
 */
package com.elvaren.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elvaren.R;

public class FillBar extends ImageView {
    private int strokeColor;
    private int strokeWidth;
    private int innerOffset;
    private int fillColor;
    private int backgroundColor;

    private int percent;

    public FillBar(Context context) {
        // No attributes are read here, so colors, stroke width and inset all stay 0.
        super(context);
    }

    public FillBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public FillBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet... attrs) {
        if (attrs.length > 0) {
            obtainAttributes(attrs[0]);
        }
    }

    private void obtainAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FillBar);

        // Defaults are raw pixel values: a 2 px stroke and a 2 px inset when the attributes are
        // absent.
        strokeWidth = a.getDimensionPixelSize(R.styleable.FillBar_fillBarStrokeWidth, 2);
        innerOffset = a.getDimensionPixelSize(R.styleable.FillBar_fillBarInnerOffset, 2);
        strokeColor = a.getColor(R.styleable.FillBar_fillBarStrokeColor, Color.parseColor("#eeeeee"));
        fillColor = a.getColor(R.styleable.FillBar_fillBarFillColor, Color.parseColor("#eeeeee"));
        backgroundColor = a.getColor(R.styleable.FillBar_fillBarBackgroundColor, Color.WHITE);

        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(backgroundColor);

        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);

        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);

        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(fillColor);
        fillPaint.setStrokeWidth(0);
        fillPaint.setStyle(Paint.Style.FILL);

        // Disc center and radius use only the width, while the masking rectangle below uses the
        // height.
        canvas.drawCircle(getWidth() / 2, getWidth() / 2, getWidth() / 2 - innerOffset, fillPaint);
        // Covers the unfilled upper part of the circle
        int yOffset = getHeight() * (100 - percent) / 100;
        // Multiplying before dividing keeps integer math from truncating early; height 200 at 30
        // percent gives 200*70/100 = 140, hiding y 0 to 140 and leaving the lower 60 px of the
        // disc.
        canvas.drawRect(0, 0, getWidth(), yOffset, backgroundPaint);
        // Drawn last so the outline stays whole over the masking rectangle.
        canvas.drawCircle(getWidth() / 2, getWidth() / 2, getWidth() / 2, strokePaint);
    }

    /**
     * No clamping: values above 100 make yOffset negative so the whole disc shows, and negative
     * values cover it entirely.
     */
    public void setProgress(int progress) {
        percent = progress;
        invalidate();
    }
}
