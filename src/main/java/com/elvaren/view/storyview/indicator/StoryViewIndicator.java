/*
 * Draws one segment per adapter item: earlier pages filled, later pages empty, and the current
 * page either filling over its duration or pulsing in brightness. One ValueAnimator, created in
 * setAdapter, drives the current segment; each animation frame invalidates the view and onDraw
 * reads the animated value. When a timed page runs to its end without being canceled, the
 * OnPageFinishedListener is told. setAdapter has to come before setCurrentItemIndex, pause, resume
 * or the first draw, and both drawables have to be set before drawing.
 */
package com.elvaren.view.storyview.indicator;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.elvaren.view.storyview.adapter.DurationType;
import com.elvaren.view.storyview.adapter.StoryViewAdapter;

public class StoryViewIndicator extends View {

    private Drawable foregroundDrawable;
    private Drawable backgroundDrawable;
    private StoryViewAdapter adapter;
    private int currentItemIndex = 0;
    /**
     * Pixel width of one segment, recomputed when the adapter is set and whenever the view is
     * resized.
     */
    private int itemWidth = 0;
    private Paint paint;
    private ValueAnimator animator;
    private int marginWidth = 0;
    private OnPageFinishedListener pageFinishedListener;

    public StoryViewIndicator(Context context) {
        this(context, null);
    }

    public StoryViewIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StoryViewIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.paint = new Paint();
    }

    public void setMarginWidth(int marginWidth){
        this.marginWidth = marginWidth;
    }

    public void setIndicatorBackground(Drawable indicatorBackgroundDrawable){
        this.backgroundDrawable = indicatorBackgroundDrawable;
        this.backgroundDrawable.setFilterBitmap(true);
    }

    public void setIndicatorForeground(Drawable indicatorForegroundDrawable){
        this.foregroundDrawable = indicatorForegroundDrawable;
        this.foregroundDrawable.setFilterBitmap(true);
    }


    public void setAdapter(StoryViewAdapter adapter) {
        this.adapter = adapter;
        // Before layout the width may still be 0; onSizeChanged recomputes it once the real size
        // is known.
        calculateItemWidth(this.getWidth());
        // Runs 0 to 1; onDraw uses the value as the fill fraction of a timed page or the alpha of
        // a waiting one.
        animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                StoryViewIndicator.this.invalidate();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {

            // ValueAnimator.cancel reports onAnimationCancel and then onAnimationEnd, so this flag
            // keeps a canceled page from counting as finished; it is cleared after every end.
            boolean wasCanceled = false;

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d("ANIMATION", "Ended");
                // Only a natural end of an ON_TIME page reports completion; ON_ACTION pages repeat
                // without end, so they never finish on their own.
                if(pageFinishedListener != null && !wasCanceled && adapter.getItemDurationType(currentItemIndex) == DurationType.ON_TIME){
                    pageFinishedListener.onFinished();
                }
                wasCanceled = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                Log.d("ANIMATION", "Canceled");
                wasCanceled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        setCurrentItemIndex(0);
    }

    public void setOnPageFinishedListener(OnPageFinishedListener listener){
        pageFinishedListener = listener;
    }

    public void pause(){
        this.animator.pause();
    }

    public void resume(){
        this.animator.resume();
    }

    private void calculateItemWidth(int wholeWidth){
        if(adapter != null && adapter.getItemCount() != 0){
            // e.g. width 1000, 5 items, margin 8: (1000 - 32 - 2) / 5 = 193 px; the 2 px cover the
            // 1 px inset at each side, and the remainder is dropped. With no items itemWidth keeps
            // its old value.
            itemWidth = (wholeWidth - marginWidth*(adapter.getItemCount()-1) - 2) / adapter.getItemCount();
        }
    }

    public void setCurrentItemIndex(int index){
        this.currentItemIndex = index;
        // If a run is in progress, canceling marks it as canceled, so switching pages does not
        // fire onFinished for the page being left.
        animator.cancel();

        if(adapter.getItemDurationType(index) == DurationType.ON_TIME) {
            animator.setDuration(adapter.getItemDuration(index));
            animator.setRepeatCount(0);
            animator.setRepeatMode(ValueAnimator.RESTART);
        } else {
            // A waiting page pulses: 500 ms up, 500 ms down, repeated until the next page change
            // cancels it.
            animator.setDuration(500);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
        }
        animator.start();

        invalidate();

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        calculateItemWidth(w);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int top = 1;
        int bottom = this.getHeight() - 1;

        // Read before the adapter check, so the animator from setAdapter must already exist.
        float progress = (float) animator.getAnimatedValue();
        // Reset every frame because the pulsing branch lowers the shared foreground drawable's
        // alpha.
        foregroundDrawable.setAlpha(255);
        backgroundDrawable.setAlpha(255);
        if(adapter == null || adapter.getItemCount() == 0){
            return;
        }
        int left = 1;
        for(int i = 0; i < adapter.getItemCount(); i++){
            if(i < this.currentItemIndex){
                //Draw already played
                foregroundDrawable.setBounds(left, 1, left+itemWidth, bottom);
                foregroundDrawable.invalidateSelf();
                foregroundDrawable.draw(canvas);
            } else if(i == this.currentItemIndex) {
                //Draw background
                backgroundDrawable.setBounds(left, 1, left+itemWidth, bottom);
                backgroundDrawable.invalidateSelf();
                backgroundDrawable.draw(canvas);
                if(adapter.getItemDurationType(this.currentItemIndex) == DurationType.ON_TIME) {
                    //Draw progress
                    int barWidth = Math.round(itemWidth * progress);
                    foregroundDrawable.setBounds(left, top, left + barWidth, bottom);
                    foregroundDrawable.invalidateSelf();
                    foregroundDrawable.draw(canvas);
                } else {
                    foregroundDrawable.setBounds(left, 1, left+itemWidth, bottom);
                    // Clamped to 0..255; e.g. progress 0.3 gives alpha 77.
                    int alpha = Math.min(Math.max(Math.round(255 * progress),0),255);
                    foregroundDrawable.setAlpha(alpha);
                    foregroundDrawable.invalidateSelf();
                    foregroundDrawable.draw(canvas);
                }

            } else {
                //Draw background
                backgroundDrawable.setBounds(left, 1, left+itemWidth, bottom);
                backgroundDrawable.invalidateSelf();
                backgroundDrawable.draw(canvas);
            }
            // The next segment starts after this one plus the gap.
            left += itemWidth + marginWidth;
        }
    }

    public interface OnPageFinishedListener {
        void onFinished();
    }

}
