/*
 * Translucent dialog offering three repost targets. Choosing one starts the dismissal and passes
 * the matching RepostFragment.Action to the listener, while a tap on the content area closes the
 * dialog with no choice. The button panel slides up by delta on show and back down by the same
 * delta on dismiss. The window is removed only after that slide ends.
 */
package com.elvaren.view;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.elvaren.R;
import com.elvaren.app.ShareApp;
import com.elvaren.fragment.RepostFragment;

public class RepostDialog extends Dialog {
    /**
     * Field initializers run after the super constructor, so getContext() is already available
     * here. The same offset is the start of the show slide and the end of the dismiss slide.
     */
    private float delta = ShareApp.dp2px(getContext(), 224);

    public RepostDialog(final Context context, SimpleListener onChoose) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.repost_dialog);
        findViewById(R.id.repostFeed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss only starts the slide, so the listener runs while the panel is still
                // leaving the screen.
                dismiss();
                onChoose.perform(RepostFragment.Action.REPOST_FEED);
            }
        });
        findViewById(R.id.repostStory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                onChoose.perform(RepostFragment.Action.REPOST_STORY);
            }
        });
        findViewById(R.id.repostDirect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                onChoose.perform(RepostFragment.Action.REPOST_DIRECT);
            }
        });

        // A tap on the content area closes the dialog without calling onChoose.
        findViewById(R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        animateShow();
    }

    private void animateShow() {
        final View layout = findViewById(R.id.repostDialogButtonLayout);
        // Set immediately, before the posted animation, so the panel starts offset by delta and
        // slides to its resting position at 0.
        layout.setTranslationY(delta);
        layout.post(new Runnable() {
            @Override
            public void run() {
                layout.animate()
                        .setDuration(300)
                        .translationY(0.0f).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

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
     * Slides the panel back out by delta over 300 ms, then removes the window from the end
     * listener.
     */
    private void animateDismiss() {
        final View layout = findViewById(R.id.repostDialogButtonLayout);
        layout.post(new Runnable() {
            @Override
            public void run() {
                layout.animate()
                        .setDuration(300)
                        .translationY(delta).setListener(new Animator.AnimatorListener() {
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
     * Calls Dialog.dismiss past the override; calling dismiss here would restart the slide instead
     * of closing.
     */
    private void superDismiss() {
        super.dismiss();
    }

    @Override
    public void dismiss() {
        animateDismiss();
    }
}
