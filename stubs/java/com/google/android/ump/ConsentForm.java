// Stand-in for Google UMP (com.google.android.ump), which is not served here; not the real library.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
