/*
 * Application subclass that sets up process-wide state at startup. onCreate creates the AppConfig
 * kept in the static config field, applies the stored night mode, enables Ion debug logging, picks
 * the display name and copies the mute setting into isMuteVideos. It then tries to install an
 * updated security provider. The static fields serve as shared flags and settings that any screen
 * can read or change for the life of the process. The static helpers cover dp and pixel
 * conversion, package lookups, analytics events, the app's version code and the user's country.
 */
package com.elvaren.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.ion.Ion;
import com.elvaren.util.SharingImage;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ShareApp extends Application {

    public static final String ADMOB_FULLSCREEN_AD = "ca-app-pub-0000000000000000/0000000000";

    public static final long REBRAND_TIME = 1766462400000L; // 23-12-2025


    /**
     * These are plain statics that are not persisted here, so every new process starts with all of
     * them false.
     */
    public static boolean removeWatermark;
    public static boolean removeAuthor;
    public static boolean copyCaption;
    public static boolean purchased;
    public static boolean activePurchaseIsSubscription;
    public static boolean clientMediaParseEnabled;
    public static boolean billingBlocked;
    public static boolean isPrivacyOptionsRequired;

    /**
     * Stays null until onCreate has run.
     */
    public static AppConfig config;

    public int displayWidth;

    public long rewardedAdViewTime;

    //PRO
    public static final String SKU_PRO = "com.elvaren.pro";
    public static final String SKU_AUTHOR = "com.elvaren.author";
    public static final String SKU_FULL = "com.elvaren.full";

    public static final String SKU_SUBSCRIPTION_MONTH = "com.elvaren.month";
    public static final String SKU_SUBSCRIPTION_YEAR = "com.elvaren.year";

    public static final String SKU_SUBSCRIPTION_MONTH_3 = "com.elvaren.subscription.month";
    public static final String SKU_SUBSCRIPTION_YEAR_30 = "com.elvaren.subscription.year";

    /**
     * Lists every product id above, both one-time products and subscriptions. SKU_SUBS below holds
     * only the four subscription ids.
     */
    public static List SKU_PRO_ARRAY = Arrays.asList(
            SKU_PRO, SKU_AUTHOR, SKU_FULL, SKU_SUBSCRIPTION_MONTH_3, SKU_SUBSCRIPTION_YEAR_30,
            SKU_SUBSCRIPTION_MONTH, SKU_SUBSCRIPTION_YEAR
    );

    public static List SKU_SUBS = Arrays.asList(SKU_SUBSCRIPTION_MONTH_3, SKU_SUBSCRIPTION_YEAR_30, SKU_SUBSCRIPTION_MONTH, SKU_SUBSCRIPTION_YEAR);

    public static SharingImage.Gravity authorGravity = SharingImage.Gravity.BOTTOM;
    public static SharingImage.Gravity logoGravity = SharingImage.Gravity.TOP;

    /**
     * Starts as true, but onCreate replaces it with the stored preference, which defaults to
     * false, so on a fresh install it ends up false.
     */
    public static boolean isMuteVideos = true;

    /**
     * logEvent does nothing while this is null.
     */
    public FirebaseAnalytics firebase;
    public static String appName;

    @Override
    public void onCreate() {
        super.onCreate();

        // Created first because the next steps read the night mode and the mute setting from it.
        config = AppConfig.newInstance(getApplicationContext());

        AppCompatDelegate.setDefaultNightMode(
                config.getDayNightMode());

        Ion.getDefault(this).configure().setLogging("ion-sample", Log.DEBUG);
        initAppname();

        isMuteVideos = config.isMuteVideos();

        try {
            // Any failure here is swallowed, so startup carries on without the updated provider.
            ProviderInstaller.installIfNeeded(getApplicationContext());
        } catch (Exception e) {
        }
    }

    /**
     * If the package info lookup throws, appName keeps the default assigned first.
     */
    private void initAppname(){
        // installs made before the rebrand keep the old name
        appName = "Reshare";
        try {
            long installTime = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
            // Both values are epoch milliseconds, so an install even one millisecond before
            // REBRAND_TIME gets the older name.
            if (installTime < REBRAND_TIME) {
                appName = "Reposter";
            }
        } catch (Exception e){}
    }

    public static int dp2px(Context context, float dips) {
        // Rounds to the nearest pixel. At density 2.625, 10 dp gives 26.25 and returns 26, while
        // 16 dp returns 42.
        return Math.round(dips * context.getResources().getDisplayMetrics().density);
    }

    public static int px2dp(Context context, int px) {
        // Truncates instead of rounding, so it is not an exact inverse of dp2px. At density 2.625,
        // 26 px gives 9.9 and returns 9.
        return (int) (px / context.getResources().getDisplayMetrics().density);
    }

    public boolean isAppInstalled(final String packageName) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            // GET_ACTIVITIES only shapes the lookup. A missing package throws
            // NameNotFoundException, and that is the only route to false.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }


    public static void logEvent(Activity activity, String event) {
        logEvent(activity, event, new Bundle());
    }

    public static void logEvent(Activity activity, String event, Bundle bundle) {

        // Returns silently when there is no activity or its application is not a ShareApp, so
        // callers need no null check of their own.
        if (activity == null || activity.getApplication() == null || !(activity.getApplication() instanceof ShareApp)) {
            return;
        }

        logEvent((ShareApp)activity.getApplication(), event, bundle);
    }

    public static void logEvent(ShareApp app, String event, Bundle bundle) {
      if (app.firebase != null) {
                app.firebase.logEvent(event, bundle);
            }
    }

    public static int getAppVersion(Context context){
        int appVersion = 0;
        try {
            // Any lookup failure leaves the result at 0.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch(Exception e){
        }
        return appVersion;
    }

    // user country from the SIM, else from the network (not on CDMA), else "US"
    public static String getUserCountry(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            // Only a two-letter code is accepted. Locale.US keeps the uppercasing the same
            // whatever the device language is.
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toUpperCase(Locale.US);
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toUpperCase(Locale.US);
                }
            }
        }
        catch (Exception e) { }
        // Any exception also ends up here, for example when getSystemService returns null and tm
        // cannot be used.
        return "US";
    }
}
