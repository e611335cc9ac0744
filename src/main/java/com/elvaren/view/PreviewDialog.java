/*
 * Dialog that previews one Post in a RecyclerView backed by FeedAdapter, sized to its content and
 * animated in and out. On each global layout pass it sums the heights of the laid-out rows, caps
 * the sum at the screen height, and applies the result as the list's centered height. A tap on the
 * outer layout or a repost from the adapter calls dismiss, which plays the exit animation before
 * the window closes. The toolbar's navigation icon goes through onBackPressed.
 */
package com.elvaren.view;

import android.animation.Animator;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.R;
import com.elvaren.activity.MainActivity;
import com.elvaren.adapter.FeedAdapter;
import com.elvaren.util.Post;

public class PreviewDialog extends Dialog {
    private Post post;
    private View layout;
    private MainActivity main;
    private RecyclerView recyclerView;
    private boolean canSave;

    public PreviewDialog(final MainActivity main, Post post, boolean canSave) {
        super(main, R.style.PostDialogStyle);
        this.main = main;
        this.post = post;
        this.canSave = canSave;
        setContentView(R.layout.preview_dialog);
        initControls();
    }

    private void initControls() {
        ((Toolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon takes the same path as the Back key.
                onBackPressed();
            }
        });
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(main));
        // The adapter's repost action closes the preview.
        recyclerView.setAdapter(new FeedAdapter(post, main).setCanSave(canSave).setActionListener(new FeedAdapter.OnActionListener() {
            @Override
            public void onRepost() {
                dismiss();
            }
        }));
        layout = findViewById(R.id.layout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The listener stays registered for the dialog's life, so the height is recomputed every
        // time the rows are laid out again.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                calculateViewFullHeight();
            }
        });
    }

    /**
     * Only children attached at that moment are counted, so rows not yet laid out add nothing. For
     * example, rows of 400 and 900 px on a 1920 px screen give 1300, while rows summing to 2500
     * are cut to 1920.
     */
    protected void calculateViewFullHeight() {
        int calculatedHeight = 0;

        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            calculatedHeight += recyclerView.getChildAt(i).getHeight();
        }
        if (calculatedHeight > main.getResources().getDisplayMetrics().heightPixels) {
            calculatedHeight = main.getResources().getDisplayMetrics().heightPixels;
        }
        // Setting the same height again would lay out again and call back here, frame after frame.
        if (recyclerView.getLayoutParams().height == calculatedHeight) return;
        // New params replace the layout's own, so the list spans the parent's width at the
        // computed height and is centered inside its FrameLayout parent.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, calculatedHeight);
        layoutParams.gravity = Gravity.CENTER;
        recyclerView.setLayoutParams(layoutParams);
    }

    @Override
    public void show() {
        super.show();
        animateShow();
    }

    /**
     * Animates the list itself rather than the outer layout: grows it to full scale and opacity
     * over 300 ms and sets it visible when the animation starts.
     */
    private void animateShow() {
        final View layout = recyclerView;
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
     * Shrinks the list to half size and fades it out, and closes the window only when the 300 ms
     * animation ends.
     */
    private void animateDismiss() {
        final View layout = recyclerView;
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
     * Bypasses the animated override; calling dismiss here would just restart the exit animation.
     */
    private void superDismiss() {
        super.dismiss();
    }

    @Override
    public void dismiss() {
        animateDismiss();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
