// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served here; not the real library.
package com.google.android.gms.ads;

/**
 * The old ad-event listener (NativeExpressAdView); overriders call super.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
