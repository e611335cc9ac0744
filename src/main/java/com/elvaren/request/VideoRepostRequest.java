package com.elvaren.request;

import android.net.Uri;

import com.elvaren.activity.MainActivity;
import com.elvaren.app.ShareUrlConstants;


/**
 * Has the server put the watermark text on a video. The answer is the URL of the prepared video;
 * the callback runs on the UI thread.
 */
public class VideoRepostRequest {
    public interface VideoRepostCallback {
        void onSuccess(String url);
        void onError();
    }

    public static void perform(final MainActivity main, String videoUrl, String watermark, final VideoRepostCallback callback) {
        String url = ShareUrlConstants.SERVER + ShareUrlConstants.VIDEO_REPOST
                + "?videoUrl=" + Uri.encode(videoUrl) + "&watermark=" + Uri.encode(watermark);
        JsonGet.onUiThread(main, url, (e, jsonObject) -> {
            if (e != null || !jsonObject.has("url")) {
                callback.onError();
            } else {
                callback.onSuccess(jsonObject.optString("url"));
            }
        });
    }
}
