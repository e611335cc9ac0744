// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served here; not the real library.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A banner that never gets an ad: loadAd only records the request and the view stays empty.
 */
public class AdView extends FrameLayout {
    private AdRequest lastRequest;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void loadAd(AdRequest request) {
        lastRequest = request;
    }

    /**
     * Not in the real library: the last request given to loadAd, null if none, for tests.
     */
    public AdRequest getLastRequest() {
        return lastRequest;
    }
}
