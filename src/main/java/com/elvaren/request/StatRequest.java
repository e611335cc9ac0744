package com.elvaren.request;

import android.content.Context;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.JSONObjectBody;
import com.elvaren.app.ShareApp;
import com.elvaren.app.ShareUrlConstants;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Posts usage stats to the server as JSON, each with the install id, app version and country.
 * Answers are ignored, except that the install counts as registered once the server took it.
 */
public class StatRequest {

    /**
     * Registers the install once: makes the install id on the first call and repeats the call on
     * later starts until the server has answered.
     */
    public static void installEvent(Context context) {
        if (ShareApp.config.isInstallTracked()) return;
        if (ShareApp.config.getID().isEmpty()) {
            ShareApp.config.setID(UUID.randomUUID().toString());
        }
        post(context, ShareUrlConstants.STAT_INSTALL, new JSONObject(), new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, String result) {
                if (e == null && asyncHttpResponse.code() == 200) {
                    ShareApp.config.setInstallTracked(true);
                }
            }
        });
    }

    public static void activePrefs(Context context) {
        post(context, ShareUrlConstants.STAT_ACTIVE_PREFS, new JSONObject(), null);
    }

    public static void purchaseFound(Context context, String originalJson) {
        JSONObject body = new JSONObject();
        try {
            body.put("purchase", originalJson);
        } catch (JSONException e) {
        }
        post(context, ShareUrlConstants.STAT_PURCHASE_FOUND, body, null);
    }

    public static void purchaseNotFound(Context context) {
        post(context, ShareUrlConstants.STAT_PURCHASE_NOT_FOUND, new JSONObject(), null);
    }

    private static void post(Context context, String url, JSONObject body, AsyncHttpClient.StringCallback callback) {
        try {
            body.put("installId", ShareApp.config.getID());
            body.put("appVersion", ShareApp.getAppVersion(context));
            body.put("country", ShareApp.getUserCountry(context));
        } catch (JSONException e) {
        }
        AsyncHttpPost request = new AsyncHttpPost(url);
        request.setBody(new JSONObjectBody(body));
        AsyncHttpClient.getDefaultInstance().executeString(request, callback);
    }
}
