/*
 * Fetches the current promotion campaign for a user with a GET to the campaign endpoint, passing
 * the user id as a query parameter. perform starts the request. The HTTP client's completion
 * callback hops to the activity's UI thread, and onLoaded then parses the JSON into a CampaignInfo
 * and reports it through CampaignInfoCallback.
 */
package com.elvaren.request;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.elvaren.activity.MainActivity;
import com.elvaren.app.ShareUrlConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignInfoRequest {
    public interface CampaignInfoCallback {
        void onSuccess(CampaignInfo campaignInfo);
        void onError();
    }

    /**
     * A non-static inner class, so each instance needs an enclosing CampaignInfoRequest, which
     * onLoaded supplies implicitly.
     */
    public class CampaignInfo {
        public boolean isActive;
        public String mediaId;
        public int views;
        public long time;
        public double beforeStart;
        public int viewsLeft;
    }

    public void perform(final MainActivity main, long userId, final CampaignInfoCallback callback) {
        AsyncHttpRequest request = new AsyncHttpGet(ShareUrlConstants.CAMPAIGN + "?userId=" + userId);

        AsyncHttpClient.getDefaultInstance().executeJSONObject(request, new AsyncHttpClient.JSONObjectCallback() {

            @Override
            public void onCompleted(final Exception e, AsyncHttpResponse asyncHttpResponse, final JSONObject jsonObject) {
                // Both the parsing and the callback run on the UI thread, so callback code can
                // update views directly.
                main.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLoaded(e, jsonObject, callback);
                    }
                });
            }
        });
    }

    private void onLoaded(Exception e, JSONObject jsonObject, CampaignInfoCallback callback) {
        if (e != null) {
            callback.onError();
        } else {
            try {
                CampaignInfo campaignInfo = new CampaignInfo();
                // A campaign counts as active only when "message" is a JSON object; a missing key
                // or any other value type still succeeds, with isActive false. If any of the five
                // fields below is missing or has the wrong type, a JSONException is thrown and
                // onError is called instead.
                if (jsonObject.has("message") && jsonObject.get("message") instanceof JSONObject) {
                    JSONObject message = jsonObject.getJSONObject("message");
                    campaignInfo.isActive = true;

                    campaignInfo.mediaId = message.getString("mediaId");
                    campaignInfo.beforeStart = message.getDouble("beforeStart");
                    campaignInfo.time = message.getLong("time");
                    campaignInfo.views = message.getInt("views");
                    campaignInfo.viewsLeft = message.getInt("viewsLeft");
                } else {
                    campaignInfo.isActive = false;
                }
                
                callback.onSuccess(campaignInfo);
            } catch (JSONException ex) {
                callback.onError();
            }
        }
    }
}
