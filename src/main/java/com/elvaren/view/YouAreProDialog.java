/*
 * Shows a generated VIP image built from the anonymous-profile drawable and offers to share it.
 * Tapping the share button passes the image and a caption to InstagramUtils.shareImage and closes
 * the dialog, while tapping the outer layout just closes it. show() and dismiss() are overridden
 * so the content grows in on opening and shrinks out before the window really closes.
 */
package com.elvaren.view;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.elvaren.R;
import com.elvaren.app.ShareApp;
import com.elvaren.util.ImageUtils;
import com.elvaren.util.InstagramUtils;

public class YouAreProDialog extends Dialog {
    private Bitmap shareBitmap;
    /**
     * Held for the share click, which also captures the constructor's context parameter to look up
     * the caption.
     */
    private Context context;

    public YouAreProDialog(final Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.you_are_vip_dialog);
        this.context = context;
        ShareApp app = (ShareApp) context.getApplicationContext();
        // The avatar is the bundled anonymous-user drawable, decoded from resources.
        Bitmap avatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.profile_anonymous_user);
        showShareImage(context, avatar);
        // Any tap on the outer layout closes the dialog.
        findViewById(R.id.layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    private void showShareImage(Context context, Bitmap avatar) {
        // Kept in a field so the share click sends the same bitmap that is displayed.
        shareBitmap = ImageUtils.getVIPImage(context, avatar);
        ((ImageView) findViewById(R.id.image)).setImageBitmap(shareBitmap);
        findViewById(R.id.shareVIP).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InstagramUtils.shareImage(YouAreProDialog.this.context, shareBitmap, context.getString(R.string.vip_sharing_caption), true);
                // Dismiss follows right after shareImage returns; the exit animation then closes
                // the window.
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
        final View layout = findViewById(R.id.content);
        // Posted so the animation starts after layout; visibility is turned on only as it begins.
        layout.post(new Runnable() {
            @Override
            public void run() {
                layout.animate().setDuration(300).scaleY(1).scaleX(1).alpha(1).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        layout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
            }
        });
    }

    private void animateDismiss() {
        final View layout = findViewById(R.id.content);
        layout.post(new Runnable() {
            @Override
            public void run() {
                // Shrinks to half size and fades out over 300 ms, then closes through
                // superDismiss.
                layout.animate().setDuration(300).scaleX(0.5f).scaleY(0.5f).alpha(0).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        superDismiss();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
            }
        });
    }

    /**
     * Needed because dismiss() is overridden to animate; calling it from the listener would only
     * restart the animation instead of closing.
     */
    private void superDismiss() {
        super.dismiss();
    }

    @Override
    public void dismiss() {
        animateDismiss();
    }
}
