/*
 * Defines a one-item callback for media lookups and a parser that turns a response's "data" object
 * into a FeedEntity through JsonInstadataReader. onLoaded wraps the single object in a one-element
 * array, because parseResponse takes an array, and passes the first parsed entry to onSuccess.
 */
package com.elvaren.request;

import com.elvaren.activity.MainActivity;
import com.elvaren.dto.FeedEntity;
import com.elvaren.util.JsonInstadataReader;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaRequest {
    public interface Callback {
        void onSuccess(FeedEntity feedEntity);

        void onError();
    }

    public static void perform(final MainActivity main, String mediaId, final Callback callback) {
    }

    private static void onLoaded(Exception e, Callback callback, JSONObject jsonObject) {
        try {
            if (e != null) {
                callback.onError();
            } else {
                // parseResponse takes a JSONArray, so the single "data" object is wrapped in a
                // one-element array.
                JSONArray jsonObjects = new JSONArray();
                JSONObject data = jsonObject.getJSONObject("data");
                jsonObjects.put(data);
                List<FeedEntity> feed = JsonInstadataReader.parseResponse(jsonObjects);
                // If parsing yields no entries, neither onSuccess nor onError is called.
                if (feed.size() > 0) {
                    callback.onSuccess(feed.get(0));
                }
            }
        } catch (Exception ex) {
            // Any parsing failure, including a missing "data" key, is reported through onError.
            callback.onError();
        }
    }

}
