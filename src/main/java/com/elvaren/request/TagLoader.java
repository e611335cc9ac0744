package com.elvaren.request;

import android.net.Uri;

import com.elvaren.activity.MainActivity;
import com.elvaren.app.ShareUrlConstants;
import com.elvaren.dto.Trend;
import com.elvaren.util.Post;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the posts of one tag (static loadTag), or of many (an instance: setTags, setLimit,
 * loadTags). The callback runs on the UI thread.
 */
public class TagLoader {
    /**
     * One tag answers onSuccess(Trend), many tags onSuccess(List<Trend>); each caller overrides
     * its own.
     */
    public interface Callback {
        default void onSuccess(Trend trend) {}
        default void onSuccess(List<Trend> trends) {}
        void onError();
    }

    private final String name;
    private List<String> tags = new ArrayList<>();
    private int limit = Integer.MAX_VALUE;

    public TagLoader() {
        this("");
    }

    /**
     * The name only marks this loader's lines in the log.
     */
    public TagLoader(String name) {
        this.name = name;
    }

    public TagLoader setTags(List<String> tags) {
        this.tags = tags;
        return this;
    }

    /**
     * At most this many posts are kept of each tag.
     */
    public TagLoader setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    /**
     * Asks for every tag at once; when all have answered, hands on the trends that loaded, in the
     * order of the tags. onError only when tags were given and none loaded.
     */
    public void loadTags(final MainActivity main, final Callback callback) {
        final Trend[] loaded = new Trend[tags.size()];
        final int[] answered = {0};
        if (tags.isEmpty()) callback.onSuccess(new ArrayList<Trend>());
        for (int i = 0; i < tags.size(); i++) {
            final int index = i;
            loadTag(main, tags.get(i), new Callback() {
                @Override
                public void onSuccess(Trend trend) {
                    List<Post> posts = trend.getPosts();
                    loaded[index] = new Trend(trend.getTag(), posts.subList(0, Math.min(limit, posts.size())));
                    checkFinished();
                }

                @Override
                public void onError() {
                    Log.w("TagLoader", name + " " + tags.get(index) + " not loaded");
                    checkFinished();
                }

                private void checkFinished() {
                    if (++answered[0] < loaded.length) return;
                    List<Trend> trends = new ArrayList<>();
                    for (Trend trend : loaded) {
                        if (trend != null) trends.add(trend);
                    }
                    if (trends.isEmpty()) callback.onError();
                    else callback.onSuccess(trends);
                }
            });
        }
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
