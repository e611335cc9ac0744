// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served here; not the real library.
package com.google.android.gms.ads;

/**
 * An ad's size in dp.
 */
public class AdSize {
    public AdSize(int width, int height) {
    }
}
