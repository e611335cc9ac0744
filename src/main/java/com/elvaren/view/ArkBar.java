/*
 * Animated pie-shaped indicator drawn over the image. onDraw fills a wedge starting at the top
 * (-90 degrees) whose sweep is angle. The fill uses fillColor, read from the arkBarFillColor
 * attribute with a translucent white default. play starts a loop on mHandler that every 20 ms
 * invalidates, advances angle by STEP_ANGLE and reposts itself while isPlaying is true.
 */
package com.elvaren.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elvaren.R;

public class ArkBar extends ImageView {
    private int angle = 0;
    private int fillColor;

    private static final int STEP_ANGLE = 10;

    private Handler mHandler;
    private boolean isPlaying = false;
    private boolean isSaved = false;

    public ArkBar(Context context) {
        // The context-only constructor passes no attributes, so fillColor stays 0.
        super(context);
        init();
    }

    public ArkBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ArkBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet... attrs) {
        mHandler = new Handler();

        if (attrs.length > 0) {
            obtainAttributes(attrs[0]);
        }
    }

    private void obtainAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ArkBar);
        fillColor = a.getColor(R.styleable.ArkBar_arkBarFillColor, Color.parseColor("#4fffffff"));
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);

        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        // useCenter true closes the arc through the center, producing a filled sector rather than
        // a ring segment.
        canvas.drawArc(rect, -90, angle, true, fillPaint);
    }

    private void updateState() {
        // At 360 the angle flips to -360 and the step makes it -350; it then climbs by 10 through
        // 0 back to 360, so one cycle takes 72 steps, about 1.44 s at 20 ms each.
        if (angle >= 360)
            angle *= -1;

        angle += STEP_ANGLE;
    }

    public void play() {
        isPlaying = true;
        // Dropping any pending runnable first keeps repeated play calls from running two loops at
        // once.
        mHandler.removeCallbacks(animationRunnable);
        schedule();
    }

    public void schedule() {
        if (isPlaying)
            mHandler.postDelayed(animationRunnable, 20);
    }

    public void pause() {
        // Only clears the flag; a runnable already posted still runs once, redraws and advances,
        // but does not repost.
        isPlaying = false;
    }

    private Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
            updateState();
            schedule();
        }
    };
}
