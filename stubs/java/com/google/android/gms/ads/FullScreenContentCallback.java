// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served here; not the real library.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }
}
