// Stand-in for Google UMP (com.google.android.ump), which is not served here; not the real library.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Answers as for a user to whom no consent rules apply: consent not required, ads may be requested,
 * no privacy options form to offer (unless a test sets the two fields below).
 */
public class ConsentInformation {

    public interface ConsentStatus {
        int NOT_REQUIRED = 1;
        int OBTAINED = 3;
    }

    public enum PrivacyOptionsRequirementStatus {
        NOT_REQUIRED,
        REQUIRED
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    /**
     * Not in the real library: what getConsentStatus and getPrivacyOptionsRequirementStatus answer;
     * a test sets them for a user under consent rules.
     */
    public static int consentStatus = ConsentStatus.NOT_REQUIRED;
    public static PrivacyOptionsRequirementStatus privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.NOT_REQUIRED;

    /**
     * Succeeds on the main thread, as the real library answers.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
    }

    public boolean canRequestAds() {
        return true;
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return privacyOptionsRequirementStatus;
    }
}
