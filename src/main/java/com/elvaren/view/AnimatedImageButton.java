/*
 * Image button that can shrink itself out of view with an animation. init builds the hide
 * animation: a 400 ms scale from full size to zero about the button's center, with an anticipate
 * interpolator, held at its end state by fill-after. When it ends the button becomes invisible and
 * unclickable.
 */
package com.elvaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;

public class AnimatedImageButton extends ImageButton {
    private static final int DEFAULT_ANIMATION_DURATION = 400;

    private Animation hide;
    private Animation show;

    /**
     * Set by the hide listener from start to end; hide ignores calls while true so the animation
     * is not restarted midway.
     */
    private boolean isAnimating = false;

    public AnimatedImageButton(Context context) {
        super(context);
        init();
    }

    public AnimatedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnimatedImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        hide = new ScaleAnimation(
                1.0f, 0.0f, 1.0f, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        hide.setDuration(DEFAULT_ANIMATION_DURATION);
        hide.setFillEnabled(true);
        hide.setFillAfter(true);
        hide.setInterpolator(new AnticipateInterpolator());
        hide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Fill-after only keeps the zero scale drawn; changing visibility and clickability
                // stops the hidden button from taking touches.
                setVisibility(INVISIBLE);
                setClickable(false);
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    public void hide() {
        if (isAnimating)
            return;

        startAnimation(hide);
    }

    public void show() {}
}
