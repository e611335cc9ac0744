// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served here; not the real library.
package com.google.android.gms.ads;

public class LoadAdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
