/*
 * Wraps the private SharedPreferences file app_prefs in typed getters and setters, one pair per
 * stored key, and every write goes through apply. An instance is built from a Context and can then
 * be attached to a Lifecycle with setLifecycle, after which each ON_START event of that lifecycle
 * raises the stored run count. When a key has never been written, each read falls back to a fixed
 * default such as false, 0, 1 or MODE_NIGHT_NO. checkIsNight is the one method that reads an app
 * resource instead of a stored preference.
 */
package com.elvaren.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.elvaren.R;

public class AppConfig {

    /**
     * These keys are public, unlike the ones below, so other code can read or write the same
     * entries directly.
     */
    public static final String DONT_SHOW_COPYRIGHT_DIALOG = "dont_show_copyright_dialog_again";
    public static final String CLIENT_MEDIA_PARSE_ENABLED = "client_media_parse_enabled";
    public static final String BILLING_BLOCKED_DIALOG_SHOWN = "billing_blocked_dialog_shown";
    public static final String HELP_DIALOG_SNOWN = "help_dialog_shown";
    public static final String ID = "id";
    public static final String INSTALL = "install";
    private static final String LATEST_APP_VERSION = "latest_app_version";
    private static final String MUTE_VIDEOS = "mute_videos";
    private static final String RUN_COUNT = "run_count";
    private static final String REBRAND_SHOWN = "rebrand_shown";
    private static final String DAYNIGHT_MODE = "daynight_mode";

    /**
     * Same name as PreferencesConstants.APP_PREF_NAME, so both constants point at one preferences
     * file.
     */
    private static final String APP_PREF_NAME = "app_prefs";

    private SharedPreferences sharedPreferences;
    private LifecycleObserver lifecycleObserver;


    private AppConfig(Context context) {
        // MODE_PRIVATE limits the file to this app.
        sharedPreferences = context.getSharedPreferences(APP_PREF_NAME, Context.MODE_PRIVATE);
    }

    public static AppConfig newInstance(Context context) {
        // from the Application.onCreate
        return new AppConfig(context);
    }

    /**
     * Call this once per lifecycle, because each call registers another observer and every
     * registered observer increments the count on each start.
     */
    public void setLifecycle(@NonNull Lifecycle lifecycle) {
        lifecycle.addObserver(lifecycleObserver = new DefaultLifecycleObserver() {
            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onStart(owner);
                // How often the count grows depends on which owner's lifecycle was passed in,
                // since the increment runs on every ON_START of that lifecycle and not once per
                // launch.
                appendRunCount();
            }
        });
    }

    public int getLatestAppVersion() {
        return sharedPreferences.getInt(LATEST_APP_VERSION, 0);
    }

    public void setLatestAppVersion(int latestAppVersion) {
        sharedPreferences.edit().putInt(LATEST_APP_VERSION, latestAppVersion).apply();
    }

    public int getDayNightMode() {
        // With no stored value this is MODE_NIGHT_NO, so a fresh install starts in the light theme
        // until setDayNightMode saves another mode.
        return sharedPreferences.getInt(DAYNIGHT_MODE, AppCompatDelegate.MODE_NIGHT_NO);
    }

    public void setDayNightMode(@AppCompatDelegate.NightMode int mode) {
        sharedPreferences.edit().putInt(DAYNIGHT_MODE, mode).apply();
    }

    public boolean checkIsNight(Context context) {
        // Follows the nightMode boolean the system selects from the app resources and ignores
        // whatever setDayNightMode has stored.
        return context.getResources().getBoolean(R.bool.nightMode);
    }

    public int getRunCount() {
        // A missing key reads as 1, so the first appendRunCount stores 2, and after three starts
        // on a fresh install this returns 4.
        return sharedPreferences.getInt(RUN_COUNT, 1);
    }

    public void appendRunCount() {
        // The increment reads and then writes. apply updates the in-memory values at once and
        // saves to disk in the background, so the next getRunCount already sees the new count.
        sharedPreferences.edit().putInt(RUN_COUNT, getRunCount() + 1).apply();
    }

    public boolean isUserAgreed() {
        // setUserAgreed can only store true, so nothing in this class clears the flag once it is
        // set.
        return sharedPreferences.getBoolean(DONT_SHOW_COPYRIGHT_DIALOG, false);
    }

    public void setUserAgreed() {
        sharedPreferences.edit().putBoolean(DONT_SHOW_COPYRIGHT_DIALOG, true).apply();
    }

    public boolean isClientMediaParseEnabled() {
        return sharedPreferences.getBoolean(CLIENT_MEDIA_PARSE_ENABLED, false);
    }

    public void setClientMediaParseEnabled(boolean clientMediaParseEnabled) {
        sharedPreferences.edit().putBoolean(CLIENT_MEDIA_PARSE_ENABLED, clientMediaParseEnabled).apply();
    }

    public boolean isBillingBlockedDialogShown() {
        return sharedPreferences.getBoolean(BILLING_BLOCKED_DIALOG_SHOWN, false);
    }

    public void setBillingBlockedDialogShown(boolean billingBlockedDialogShown) {
        sharedPreferences.edit().putBoolean(BILLING_BLOCKED_DIALOG_SHOWN, billingBlockedDialogShown).apply();
    }

    public boolean isHelpDialogShown() {
        return sharedPreferences.getBoolean(HELP_DIALOG_SNOWN, false);
    }

    public void setHelpDialogSnown(boolean helpDialogShown) {
        sharedPreferences.edit().putBoolean(HELP_DIALOG_SNOWN, helpDialogShown).apply();
    }

    public String getID() {
        return sharedPreferences.getString(ID, "");
    }

    public void setID(String id) {
        sharedPreferences.edit().putString(ID, id).apply();
    }

    public boolean isInstallTracked() {
        return sharedPreferences.getBoolean(INSTALL, false);
    }

    public void setInstallTracked(boolean isInstallTracked) {
        sharedPreferences.edit().putBoolean(INSTALL, isInstallTracked).apply();
    }

    public boolean isMuteVideos() {
        return sharedPreferences.getBoolean(MUTE_VIDEOS, false);
    }

    public void setMuteVideos(boolean isMuteVideos) {
        sharedPreferences.edit().putBoolean(MUTE_VIDEOS, isMuteVideos).apply();
    }

    public boolean isRebrandShown() {
        return sharedPreferences.getBoolean(REBRAND_SHOWN, false);
    }

    public void setRebrandShown(boolean isRebrandShown) {
        sharedPreferences.edit().putBoolean(REBRAND_SHOWN, isRebrandShown).apply();
    }

}
