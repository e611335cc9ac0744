package com.elvaren.request;

import android.net.Uri;

import com.elvaren.activity.MainActivity;
import com.elvaren.app.ShareUrlConstants;
import com.elvaren.dto.Trend;
import com.elvaren.util.Post;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the posts of one tag. The callback runs on the UI thread.
 */
public class TagLoader {
    public interface Callback {
        void onSuccess(Trend trend);
        void onError();
    }

    /**
     * The tag may come with its "#"; it is sent without.
     */
    public static void loadTag(final MainActivity main, String tag, final Callback callback) {
        String url = ShareUrlConstants.TAG + Uri.encode(tag.replace("#", ""));
        JsonGet.onUiThread(main, url, (e, jsonObject) -> onLoaded(e, jsonObject, callback));
    }

    private static void onLoaded(Exception e, JSONObject jsonObject, Callback callback) {
        if (e != null) {
            callback.onError();
            return;
        }
        Trend trend;
        try {
            trend = new Trend(jsonObject.getString("tag"), Post.fromJson(jsonObject.getJSONArray("posts")));
        } catch (JSONException ex) {
            callback.onError();
            return;
        }
        callback.onSuccess(trend);
    }
}
