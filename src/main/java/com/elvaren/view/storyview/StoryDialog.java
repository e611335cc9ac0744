/*
 * Full-screen dialog that shows a StoryView inside a CardView and lets the user drag the card down
 * to close it. show hides the system bars and slides the card up from the bottom edge.
 * dispatchTouchEvent tracks vertical drags and moves the card through setYOffset; on lift it
 * either animates the card off screen and dismisses, or springs it back. distance is the card
 * offset shared by the drag code and both reusable animators. isDismissable gates dragging and
 * dismiss, and the StoryView finish callback turns it on before animating the dialog away.
 */
package com.elvaren.view.storyview;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.cardview.widget.CardView;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.elvaren.R;
import com.elvaren.util.FullScreener;
import com.elvaren.view.storyview.adapter.StoryViewAdapter;

public class StoryDialog extends Dialog {

    private CardView cardView;
    private int lastY;
    private boolean isDismissable = true;

    private int PRE_MOVE;
    private int TO_DISMISS;
    private int SCREEN_HEIGHT;
    private int CORNERS;
    /**
     * Net downward travel since the last lift; dragging starts only once it reaches PRE_MOVE, so
     * upward moves push it negative and delay the drag.
     */
    private int preDistance = 0;
    private boolean move = false;
    /**
     * Current card offset in pixels, written by dragging and by both animators; it is not cleared
     * on lift, and animateHome brings it back to 0.
     */
    private int distance = 0;

    private ValueAnimator toHome, toDismiss;
    private StoryView storyView;

    public StoryDialog(Context context){
        super(context, R.style.StoryDialogStyle);

        // Created once with placeholder values and reused; each run sets its own start and end
        // values.
        toHome = ValueAnimator.ofInt(0,0);
        toDismiss = ValueAnimator.ofInt(0,0);

        setContentView(R.layout.story_dialog);

        // Lets the window draw into display cutout areas; applied only on API 30 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            getWindow().setAttributes(attr);
        }

        // dp to px with rounding: at density 2, PRE_MOVE = (int)(48 + 0.5) = 48, TO_DISMISS = 240
        // and CORNERS = 32.
        PRE_MOVE = (int) (24 * getContext().getResources().getDisplayMetrics().density + 0.5f);
        TO_DISMISS = (int) (120 * getContext().getResources().getDisplayMetrics().density + 0.5f);
        CORNERS = (int) (16 * getContext().getResources().getDisplayMetrics().density + 0.5f);
        SCREEN_HEIGHT = getContext().getResources().getDisplayMetrics().heightPixels;

        cardView = findViewById(R.id.cardView);
        storyView = findViewById(R.id.storyView);

        storyView.setOnProgressListener(new OnProgressListener(){

            @Override
            public void onFinished() {
                // Forcing the flag on first lets both the guard in animateDismiss and the one in
                // dismiss pass.
                setDismissable(true);
                animateDismiss();
            }

            @Override
            public void onPageChanged(int index) {

            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A non-dismissable dialog passes every touch straight to its children without tracking
        // drags.
        if(!isDismissable) return super.dispatchTouchEvent(event);

        int y = (int) event.getRawY();

        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                break;

            case MotionEvent.ACTION_MOVE:
                // Positive diff means the finger moved down since the previous event.
                int diff = y - lastY;

                preDistance += diff;

                // The move that crosses the threshold also counts toward distance: with PRE_MOVE
                // 48, moves of 30 then 25 start the drag at distance 25.
                if(preDistance >= PRE_MOVE){
                    move = true;
                }

                if(move) {
                    distance += diff;
                    setYOffset(distance);
                }

                lastY = y;
                break;

            // A plain tap also lands here and runs animateHome from 0 to 0. Only a dismissing lift
            // is consumed; otherwise the lift still reaches the children.
            case MotionEvent.ACTION_UP:
                preDistance = 0;
                move = false;

                if(distance >= TO_DISMISS){
                    animateDismiss();
                    return true;
                }else{
                    animateHome();
                }

                break;
        }

        return super.dispatchTouchEvent(event);
    }

    private void animateDismiss(){
        if(!isDismissable) return;

        // Starting from the current distance continues a released drag down to the bottom edge
        // over 200 ms.
        toDismiss.setIntValues(distance, SCREEN_HEIGHT);
        toDismiss.setDuration(200);
        toDismiss.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                distance = (int) valueAnimator.getAnimatedValue();
                setYOffset(distance);
            }
        });
        toDismiss.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animator) {}
            @Override public void onAnimationCancel(Animator animator) {}
            @Override public void onAnimationRepeat(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                // Cancelable is switched back on before dismiss, which still returns early unless
                // isDismissable is set.
                setCancelable(true);
                dismiss();
            }
        });
        toDismiss.start();
    }

    private void animateHome(){
        toHome.setIntValues(distance, 0);
        toHome.setDuration(200);
        // Old update listeners are cleared so the reused animator keeps just one per run.
        toHome.removeAllUpdateListeners();
        toHome.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                distance = (int) valueAnimator.getAnimatedValue();
                setYOffset(distance);
            }
        });
        toHome.start();
    }

    /**
     * Every drag and animation moves the card through here, together with the matching shrink and
     * corner rounding.
     */
    private void setYOffset(int offset){
        // Both scale and alpha fall linearly with the offset. At offset = TO_DISMISS / 2, scale is
        // 0.9, alpha is 0.5 and the corner radius is CORNERS / 2.
        float scale = 1.f-(0.2f*((float) offset)/((float) TO_DISMISS));
        float alpha = 1.f-(((float) offset)/((float) TO_DISMISS));

        // Past TO_DISMISS the clamps fix scale at 0.8 and the radius at CORNERS; at offset 0 scale
        // is 1 and the corners are square.
        if(scale < 0.8f) scale = 0.8f;
        if(alpha < 0.f) alpha = 0.f;

        cardView.setY(offset);
        cardView.setScaleX(scale);
        cardView.setScaleY(scale);
        // alpha is never applied to the card; it only drives this radius, which grows from 0 at
        // rest to CORNERS.
        cardView.setRadius(CORNERS-(CORNERS*alpha));
    }

    /**
     * Chainable setters. StoryView.setAdapter shows page 0 at once, and taps reach next and prev,
     * which read the adapter, so it needs to be set before the user can touch the dialog.
     */
    public StoryDialog withAdapter(StoryViewAdapter adapter){
        storyView.setAdapter(adapter);
        return this;
    }

    public StoryDialog setDismissable(boolean dismissable){
        this.isDismissable = dismissable;

        // Whatever the flag, back-key and outside-touch cancelling is switched off here; only the
        // end of the dismiss animation turns it back on.
        setCancelable(false);

        return this;
    }

    public StoryDialog withLongCache(boolean cache){
        this.storyView.setLongCache(cache);
        return this;
    }

    public StoryDialog withEndMode(EndMode endMode){
        this.storyView.setEndMode(endMode);
        return this;
    }

    public StoryDialog withActions(OnActionListener onActionListener){
        this.storyView.setOnActionListener(onActionListener);
        return this;
    }

    @Override
    public void show() {
        hideNavigation();
        super.show();

        // Placing the card at SCREEN_HEIGHT first keeps it off screen until the 300 ms slide-up
        // runs; this animator moves the card only and leaves distance untouched.
        setYOffset(SCREEN_HEIGHT);

        ValueAnimator animator = ValueAnimator.ofInt(SCREEN_HEIGHT, 0);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setYOffset((int) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    @Override
    public void dismiss() {
        // While not dismissable, every dismiss request, including the dialog's own, is ignored.
        if(!isDismissable) return;

        showNavigation();

        super.dismiss();
    }

    public void hideNavigation() {
        // R.id.view is passed as the view for the insets controller; with no controller nothing
        // changes, not even the FullScreener call.
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), findViewById(R.id.view));

        if (insetsController == null) return;

        // Hidden bars can be revealed briefly by a swipe from the screen edge.
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        insetsController.hide(WindowInsetsCompat.Type.systemBars());

        FullScreener.setFullscreen(getWindow(), true);
    }

    public void showNavigation() {
        // Called from dismiss so the system bars come back when the dialog closes.
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), findViewById(R.id.view));

        if (insetsController == null) return;

        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        insetsController.show(WindowInsetsCompat.Type.systemBars());
    }
}
