package com.elvaren.request;

import android.app.Activity;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;

import org.json.JSONObject;

/**
 * GETs a JSON object and hands the answer on on the activity's UI thread, for callers that touch
 * views with it.
 */
public class JsonGet {
    public interface Answer {
        void onAnswer(Exception e, JSONObject jsonObject);
    }

    public static void onUiThread(final Activity activity, String url, final Answer answer) {
        AsyncHttpClient.getDefaultInstance().executeJSONObject(new AsyncHttpGet(url), new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(final Exception e, AsyncHttpResponse asyncHttpResponse, final JSONObject jsonObject) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        answer.onAnswer(e, jsonObject);
                    }
                });
            }
        });
    }
}
