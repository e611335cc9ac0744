// Stand-in for Facebook's Audience Network (com.facebook.ads), which is not served here; not the real library.
package com.facebook.ads;

/**
 * A native ad: the app's other-version files hold it as a type only, and none is ever served.
 */
public class NativeAd {
}
