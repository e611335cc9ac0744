package com.elvaren.util;

import android.net.Uri;

import com.elvaren.R;
import com.elvaren.activity.MainActivity;
import com.elvaren.app.ShareApp;
import com.elvaren.app.ShareUrlConstants;
import com.elvaren.request.JsonGet;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Pattern;

/**
 * Tells post links from other text and asks the server for the post behind a link.
 */
public class PostSearch {

    /**
     * An Instagram post, reel or IGTV link anywhere in the text, e.g.
     * "https://www.instagram.com/p/CODE/?igsh=…"; these are the links the server resolves.
     */
    private static final Pattern SUPPORTED_LINK = Pattern.compile("https?://(www\\.)?instagram\\.com/([A-Za-z0-9_.]+/)?(p|reel|reels|tv)/[A-Za-z0-9_-]+");
    private static final Pattern INSTAGRAM_LINK = Pattern.compile("https?://(www\\.)?(instagram\\.com|instagr\\.am)/");

    public interface LinkSearchCallback {
        void onComplete(Post post);
        void onCanceled(String why);
    }

    public static boolean checkSupportedLink(String link) {
        return SUPPORTED_LINK.matcher(link).find();
    }

    /**
     * Any Instagram link, e.g. a profile or a story; meant for text that is not a supported link.
     */
    public static boolean checkInstagramLink(String link) {
        return INSTAGRAM_LINK.matcher(link).find();
    }

    public static void searchLink(MainActivity main, String link, LinkSearchCallback callback) {
        searchLink(main, link, true, callback);
    }

    /**
     * ad: the look-up is one the user asked for on the way to a repost, where free users may be
     * shown an ad; refreshing saved posts passes false. The callback runs on the UI thread with
     * the post, or with a message the user can read.
     */
    public static void searchLink(final MainActivity main, String link, boolean ad, final LinkSearchCallback callback) {
        String url = ShareUrlConstants.MEDIA
                .replace(ShareUrlConstants.PARAM_1, Uri.encode(link))
                .replace(ShareUrlConstants.PARAM_2, String.valueOf(ShareApp.getAppVersion(main)))
                .replace(ShareUrlConstants.PARAM_3, String.valueOf(ShareApp.purchased))
                .replace(ShareUrlConstants.PARAM_4, String.valueOf(link.hashCode()))
                .replace(ShareUrlConstants.PARAM_5, Uri.encode(ShareApp.config.getID()))
                .replace(ShareUrlConstants.PARAM_6, String.valueOf(ShareApp.clientMediaParseEnabled))
                .replace(ShareUrlConstants.PARAM_7, String.valueOf(ad));
        JsonGet.onUiThread(main, url, (e, jsonObject) -> onLoaded(main, e, jsonObject, callback));
    }

    private static void onLoaded(MainActivity main, Exception e, JSONObject jsonObject, LinkSearchCallback callback) {
        if (e != null) {
            callback.onCanceled(main.getString(R.string.connection_error));
            return;
        }
        // The server answers {"post": {...}} or {"message": "why not"}.
        if (!jsonObject.has("post")) {
            callback.onCanceled(jsonObject.optString("message"));
            return;
        }
        Post post;
        try {
            post = Post.fromJson(jsonObject.getJSONObject("post"));
        } catch (JSONException ex) {
            callback.onCanceled(main.getString(R.string.connection_error));
            return;
        }
        callback.onComplete(post);
    }
}
