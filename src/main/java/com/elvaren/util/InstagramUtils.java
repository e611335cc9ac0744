package com.elvaren.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.elvaren.R;
import com.elvaren.activity.MainActivity;
import com.elvaren.fragment.RepostFragment;

import java.io.File;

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
     * Hands the picture on as the repost screen hands its pictures on: a JPEG in the cache dir sent
     * by its FileProvider URI, with the caption as text. toInstagram: to Instagram's feed share, as
     * the screen's "feed"; else through the chooser, as its "share".
     */
    public static void shareImage(Context context, Bitmap bitmap, String caption, boolean toInstagram) {
        File file = RepostFragment.writeImage(context.getCacheDir(), "vip.jpg", bitmap);
        if (file == null) return;
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file));
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.putExtra(Intent.EXTRA_TEXT, caption);
        if (toInstagram) {
            openInstagram(context);
            sendIntent.setClassName(INSTAGRAM, "com.instagram.share.handleractivity.ShareHandlerActivity");
            context.startActivity(sendIntent);
        } else {
            context.startActivity(createFilteredChooser(context, sendIntent));
        }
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
