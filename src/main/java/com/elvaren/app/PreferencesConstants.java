/*
 * Holds string constants for preference file names and one key. APP_PREF_NAME matches the file
 * that AppConfig opens.
 */
package com.elvaren.app;

public class PreferencesConstants {

    public static final String SAVED_TO_REPOST = "saved_to_repost";
    public static final String RATE_PREF_NAME = "rate_rate";
    public static final String APP_PREF_NAME = "app_prefs";

}
