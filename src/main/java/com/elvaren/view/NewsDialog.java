/*
 * Full-screen translucent dialog that shows the news_dialog layout, recolors its card for night
 * mode, and animates the card in on show and out on dismiss. Taps on the outer layout or on the
 * awesome button both go through the overridden dismiss, which only starts the exit animation. The
 * real Dialog.dismiss runs later, from the animation's end listener, through superDismiss.
 */
package com.elvaren.view;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elvaren.R;
import com.elvaren.app.ShareApp;

public class NewsDialog extends Dialog {
    private static final String newsImageUrl = "";
    private Context context;

    public NewsDialog(final Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.news_dialog);
        this.context = context;
        findViewById(R.id.layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewsDialog.this.dismiss();
            }
        });
        findViewById(R.id.awesome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // In night mode the card gets the rounded_rectangle background, the title turns white and
        // the description AlmostWhite.
        if (ShareApp.config.checkIsNight(getContext())) {
            findViewById(R.id.content).setBackgroundResource(R.drawable.rounded_rectangle);
            ((TextView) findViewById(R.id.newsTitle)).setTextColor(getContext().getColor(android.R.color.white));
            ((TextView) findViewById(R.id.newsDesc)).setTextColor(getContext().getColor(R.color.AlmostWhite));
        }
    }

    @Override
    public void show() {
        super.show();
        animateShow();
    }

    /**
     * Posted so the animation starts after the content is laid out. It grows the card to full
     * scale and opacity over 300 ms and makes it visible when the animation starts, so the card
     * can stay hidden until then.
     */
    private void animateShow() {
        final View layout = findViewById(R.id.content);
        layout.post(new Runnable() {
            @Override
            public void run() {
                layout.animate()
                        .setDuration(300)
                        .scaleY(1f)
                        .scaleX(1f)
                        .alpha(1f).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        layout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();
            }
        });
    }

    /**
     * Shrinks the card to half size and fades it out over 300 ms; only when that ends is the
     * window closed.
     */
    private void animateDismiss() {
        final View layout = findViewById(R.id.content);
        layout.post(new Runnable() {
            @Override
            public void run() {
                layout.animate()
                        .setDuration(300)
                        .scaleX(.5f)
                        .scaleY(.5f)
                        .alpha(0f).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        superDismiss();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();
            }
        });
    }

    /**
     * Reaches Dialog.dismiss past the override; calling dismiss here would start another exit
     * animation instead of closing.
     */
    private void superDismiss() {
        super.dismiss();
    }

    @Override
    public void dismiss() {
        animateDismiss();
    }
}
