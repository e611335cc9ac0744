/*
 * Fetches the popular posts with one GET and parses the answer's "posts" array into Post objects.
 * The HTTP client calls back off the main thread, so loadTop moves the work onto the context's
 * main executor before answer runs. answer then reports through the callback: onError for a
 * request or JSON failure, otherwise onSuccess with the parsed list.
 */
package com.elvaren.request;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.elvaren.app.ShareUrlConstants;
import com.elvaren.util.Post;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Loads the popular posts. The callback runs on the UI thread (Home and explore touch views with
 * it).
 */
public class TopRequest {
    public interface Callback {
        void onSuccess(List<Post> posts);
        void onError();
    }

    public void loadTop(final Context context, final Callback callback) {
        AsyncHttpClient.getDefaultInstance().executeJSONObject(new AsyncHttpGet(ShareUrlConstants.POPULAR), new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(final Exception e, AsyncHttpResponse asyncHttpResponse, final JSONObject jsonObject) {
                // The exception and JSON are final so the lambda can carry them to the main
                // thread.
                ContextCompat.getMainExecutor(context).execute(() -> answer(e, jsonObject, callback));
            }
        });
    }

    private static void answer(Exception e, JSONObject jsonObject, Callback callback) {
        // When the request failed, the JSON object is never read.
        if (e != null) {
            callback.onError();
            return;
        }
        List<Post> posts;
        try {
            // A missing or malformed "posts" array throws JSONException here and becomes onError.
            posts = Post.fromJson(jsonObject.getJSONArray("posts"));
        } catch (JSONException ex) {
            callback.onError();
            return;
        }
        callback.onSuccess(posts);
    }
}
