// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served here; not the real library.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    /**
     * Not in the real library: a test puts an ad here and the next load serves it (once). Left
     * null, no ad is served.
     */
    public static InterstitialAd nextAd;

    /**
     * Not in the real library: when set, only a load from this context is served nextAd (activities
     * that earlier tests left running load too).
     */
    public static Context nextAdFor;

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);

    /**
     * Answers on the main thread, as the real SDK does.
     */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        final InterstitialAd ad = nextAdFor == null || nextAdFor == context ? nextAd : null;
        if (ad != null) nextAd = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ad != null) {
                callback.onAdLoaded(ad);
            } else {
                callback.onAdFailedToLoad(new LoadAdError("No fill."));
            }
        });
    }
}
