/*
 * Plays story pages from a StoryViewAdapter in a ViewPager2, with a StoryViewIndicator and a
 * GestureView from its inflated layout. The indicator reports when a page ends, and the gesture
 * view reports holds and taps. Both feed into next, prev, pause and resume. next and prev pick the
 * target by EndMode and call setPage, which keeps pager, indicator, ignoreTouch and the progress
 * listener in step. Finishing is reported only in BOUND mode, when next is asked to move past the
 * last page.
 */
package com.elvaren.view.storyview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.elvaren.R;
import com.elvaren.view.storyview.adapter.DurationType;
import com.elvaren.view.storyview.adapter.StoryViewAdapter;
import com.elvaren.view.storyview.indicator.StoryViewIndicator;

public class StoryView extends FrameLayout {

    private EndMode endMode = EndMode.BOUND;
    private StoryViewAdapter adapter;
    private OnProgressListener onProgressListener;
    private OnActionListener onActionListener;

    private ViewPager2 viewPager;
    private StoryViewIndicator indicator;
    private GestureView gestureView;

    /**
     * True while the current page has duration type ON_ACTION; holds, releases and right taps are
     * then ignored, but left taps still go back.
     */
    boolean ignoreTouch = false;
    int indicatorMargin = 0;
    Drawable indicatorBackground, indicatorForeground;

    public StoryView(Context context) {
        this(context, null);
    }

    public StoryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StoryView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.story_view, this, true);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.StoryView, 0, 0);
        try{
            indicatorMargin = a.getDimensionPixelSize(R.styleable.StoryView_storyIndicatorMargin, 0);
            indicatorBackground = a.getDrawable(R.styleable.StoryView_storyIndicatorBackground);
            indicatorForeground = a.getDrawable(R.styleable.StoryView_storyIndicatorForeground);

            // With no storyEndMode attribute getInt returns 0, so the mode becomes CYCLE; values
            // other than 0 and 1 keep the BOUND initializer.
            switch (a.getInt(R.styleable.StoryView_storyEndMode, 0)){
                case 0:
                    endMode = EndMode.CYCLE;
                    break;

                case 1:
                    endMode = EndMode.BOUND;
                    break;
            }
        }finally {
            a.recycle();
        }

        this.viewPager = findViewById(R.id.pager);
        // Swiping is off, so pages change only through setPage.
        this.viewPager.setUserInputEnabled(false);

        this.indicator = findViewById(R.id.storyIndicator);
        this.indicator.setMarginWidth(indicatorMargin);
        this.indicator.setIndicatorBackground(indicatorBackground);
        this.indicator.setIndicatorForeground(indicatorForeground);
        // A page that runs out advances exactly as a right tap would.
        this.indicator.setOnPageFinishedListener(new StoryViewIndicator.OnPageFinishedListener(){
            @Override
            public void onFinished() {
                next();
            }
        });

        this.gestureView = findViewById(R.id.touchView);
        this.gestureView.setEventListener(new GestureView.EventListener() {
            @Override
            public void onHold() {
                Log.d("StoryView", "Hold started");

                if(!ignoreTouch)
                    pause();
            }

            @Override
            public void onRelease() {
                Log.d("StoryView", "Hold ended");

                if(!ignoreTouch)
                    resume();
            }

            @Override
            public void onTapRight() {
                Log.d("StoryView", "Tap right");

                if(!ignoreTouch)
                    next();
            }

            @Override
            public void onTapLeft() {
                Log.d("StoryView", "Tap left");
                prev();
            }
        });
    }

    /**
     * Forwards the action to the listener, if any, then optionally advances; this runs even on
     * pages that ignore touch.
     */
    public void onAdapterAction(int action, boolean next){
        if(onActionListener != null)
            onActionListener.onAction(action);

        if(next) next();
    }

    public void setAdapter(StoryViewAdapter adapter){
        this.adapter = adapter;
        // The adapter gets this view through setStoryView before the pager and the indicator share
        // it, and page 0 is shown right away.
        this.adapter.setStoryView(this);

        this.viewPager.setAdapter(adapter);
        this.indicator.setAdapter(adapter);

        setPage(0);
    }

    private void setPage(int i){
        if(adapter.getItemDurationType(i) == DurationType.ON_ACTION){
            ignoreTouch = true;
        }else{
            ignoreTouch = false;
        }

        // The pager jumps without smooth scrolling, and the listener is told only after pager and
        // indicator agree on the index.
        this.viewPager.setCurrentItem(i, false);
        this.indicator.setCurrentItemIndex(i);
        onPageChanged(i);
    }

    public void setEndMode(EndMode endMode) {
        this.endMode = endMode;
    }

    public void setOnProgressListener(OnProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
    }

    public void setOnActionListener(OnActionListener onActionListener){
        this.onActionListener = onActionListener;
    }

    public void setLongCache(boolean longCache){
        if(longCache){
            // Keeps up to 100 pages on each side of the current one alive; false restores the
            // ViewPager2 default.
            this.viewPager.setOffscreenPageLimit(100);
        }else{
            this.viewPager.setOffscreenPageLimit(ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT);
        }
    }

    public void next(){
        int curr = this.viewPager.getCurrentItem();

        // With 3 pages at page 2: in BOUND, onFinished fires and curr becomes 3, out of range, so
        // the page stays; in CYCLE no finish is reported and page 0 is shown.
        if((curr == adapter.getItemCount()-1)&&(endMode == EndMode.BOUND)){
            onFinished();
        }

        curr++;
        if(curr >= adapter.getItemCount()){
            if(endMode == EndMode.CYCLE)
                setPage(0);
        }else{
            setPage(curr);
        }
    }

    public void prev(){
        int curr = this.viewPager.getCurrentItem();

        // At page 0, CYCLE wraps to the last page, while BOUND keeps curr at 0 and calls
        // setPage(0) again, so onPageChanged(0) fires again.
        if(curr - 1 < 0){
            if(endMode == EndMode.CYCLE)
                curr = adapter.getItemCount()-1;
        }else{
            curr--;
        }

        setPage(curr);
    }

    /**
     * Pausing and resuming only forward to the indicator.
     */
    public void pause(){
        this.indicator.pause();
    }

    public void resume(){
        this.indicator.resume();
    }

    private void onFinished(){
        if(this.onProgressListener != null)
            this.onProgressListener.onFinished();
    }

    private void onPageChanged(int index){
        if(this.onProgressListener != null)
            this.onProgressListener.onPageChanged(index);
    }
}
