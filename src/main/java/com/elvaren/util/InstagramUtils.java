package com.elvaren.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elvaren.R;
import com.elvaren.activity.MainActivity;

public class InstagramUtils {
    private static final String INSTAGRAM = "com.instagram.android";

    /**
     * Starts Instagram, or opens its store page when it is not installed.
     */
    public static void openInstagram(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(INSTAGRAM);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + INSTAGRAM));
        }
        context.startActivity(intent);
    }

    /**
     * A chooser for the intent that leaves out this app's own share target.
     */
    public static Intent createFilteredChooser(Context context, Intent intent) {
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.share_chooser_title));
        chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, new ComponentName[]{new ComponentName(context, MainActivity.class)});
        return chooser;
    }

    /**
     * Opens the profile in the Instagram app, or in the browser when the app cannot show it.
     */
    public static void showProfileInInstagram(MainActivity main, String username) {
        showInInstagram(main, "https://instagram.com/_u/" + username, "https://instagram.com/" + username);
    }

    /**
     * Opens the post link in the Instagram app, or in the browser when the app cannot show it.
     */
    public static void showPhotoInInstagram(MainActivity main, String url) {
        showInInstagram(main, url, url);
    }

    private static void showInInstagram(MainActivity main, String appUrl, String webUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
        intent.setPackage(INSTAGRAM);
        if (intent.resolveActivity(main.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
        }
        main.startActivity(intent);
    }
}
