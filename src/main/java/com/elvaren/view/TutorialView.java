package com.elvaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * What the saved-posts screen shows while nothing is saved: how a post gets there. Its content is
 * in the screen's layout.
 */
public class TutorialView extends LinearLayout {
    public TutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called when the screen resumes. The tutorial is still, so nothing is restarted.
     */
    public void onResume() {
    }
}
