/*
 * Translucent dialog asking whether the user holds the rights. No just closes it; Yes reports the
 * checkbox state to hasRights and then closes it. The checkbox is a plain view whose selected
 * flag, toggled by taps on its row, serves as the checked state. dismiss plays a shrink-and-fade
 * exit and closes the window only when that animation ends.
 */
package com.elvaren.view;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.elvaren.R;

public class RightsDialog extends Dialog {
    private View checkbox;

    public RightsDialog(Context context, final SimpleListener hasRights) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.rights_dialog);
        Button rightsNo = findViewById(R.id.rightsNo);
        Button rightsYes = findViewById(R.id.rightsYes);
        // No never calls hasRights, so the caller hears nothing on refusal.
        rightsNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        rightsYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkbox is assigned after this listener is set, but it is read only on click,
                // by which time the constructor has finished.
                hasRights.perform(checkbox.isSelected());
                dismiss();
            }
        });
        checkbox = findViewById(R.id.rightsCheck);
        findViewById(R.id.rightsCheckRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the selected flag; that flag is the value Yes reports.
                checkbox.setSelected(!checkbox.isSelected());
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void show() {
        super.show();
        animateShow();
    }

    /**
     * Posted to run after layout. It grows the content to full scale and opacity over 300 ms and
     * makes it visible when the animation starts.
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
     * Shrinks the content to half size and fades it out over 300 ms, then closes the window from
     * the end listener.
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
     * Reaches Dialog.dismiss directly, since the override only starts the exit animation.
     */
    private void superDismiss() {
        super.dismiss();
    }

    @Override
    public void dismiss() {
        animateDismiss();
    }
}
