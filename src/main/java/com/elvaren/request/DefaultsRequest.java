package com.elvaren.request;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.elvaren.activity.MainActivity;
import com.elvaren.app.ShareApp;
import com.elvaren.app.ShareUrlConstants;

import org.json.JSONObject;

/**
 * Asks the server for the latest app version and the client-parse flag and stores both. When the
 * server calls this version's update important, the update dialog opens. Failures are ignored.
 */
public class DefaultsRequest {

    public void perform(final MainActivity main) {
        String url = ShareUrlConstants.SERVER + ShareUrlConstants.DEFAULTS + "?appVersion=" + ShareApp.getAppVersion(main);
        AsyncHttpClient.getDefaultInstance().executeJSONObject(new AsyncHttpGet(url), new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, JSONObject jsonObject) {
                if (e != null) return;
                ShareApp.config.setLatestAppVersion(jsonObject.optInt("latestVersion"));
                ShareApp.config.setClientMediaParseEnabled(jsonObject.optBoolean("clientParse"));
                if (jsonObject.optBoolean("importantUpdate")) {
                    main.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            main.showUpdateDialog(true);
                        }
                    });
                }
            }
        });
    }
}
