package com.elvaren.request;

import android.net.Uri;

import com.elvaren.activity.MainActivity;
import com.elvaren.app.ShareUrlConstants;
import com.elvaren.dto.User;
import com.elvaren.util.Post;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Loads one page of a profile: the user and the posts after the cursor. A private user comes with
 * no posts. The callback runs on the UI thread.
 */
public class ProfileLoader {
    public interface Callback {
        void onSuccess(User user, List<Post> posts, String nextCursor, boolean isMoreAvailable);
        void onError();
    }

    /**
     * The first page is asked for with userId 0 and an empty cursor.
     */
    public void loadProfile(final MainActivity main, String username, long userId, String cursor, final Callback callback) {
        String url = ShareUrlConstants.USER
                .replace(ShareUrlConstants.PARAM_1, Uri.encode(username))
                .replace(ShareUrlConstants.PARAM_2, String.valueOf(userId))
                .replace(ShareUrlConstants.PARAM_3, Uri.encode(cursor));
        JsonGet.onUiThread(main, url, (e, jsonObject) -> onLoaded(e, jsonObject, callback));
    }

    private void onLoaded(Exception e, JSONObject jsonObject, Callback callback) {
        // An unknown user comes back as {"error": "..."}.
        if (e != null || jsonObject.has("error")) {
            callback.onError();
            return;
        }
        User user = new User();
        List<Post> posts;
        try {
            JSONObject json = jsonObject.getJSONObject("user");
            user.id = json.getLong("id");
            user.isPrivate = json.getBoolean("isPrivate");
            user.username = json.getString("username");
            user.fullName = json.optString("fullName");
            user.avatar = json.optString("avatar");
            user.bio = json.optString("bio");
            user.postCount = json.getInt("postCount");
            user.followerCount = json.getInt("followerCount");
            user.followingCount = json.getInt("followingCount");
            posts = Post.fromJson(jsonObject.getJSONArray("posts"));
        } catch (JSONException ex) {
            callback.onError();
            return;
        }
        callback.onSuccess(user, posts, jsonObject.optString("nextCursor"), jsonObject.optBoolean("moreAvailable"));
    }
}
