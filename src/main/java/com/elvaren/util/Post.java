/*
 * Builds posts from the server's JSON and carries them between screens as Bundles. fromJson reads
 * one post with its media list, and the array overload maps each element in order. toBundle writes
 * each field under a fixed key and withBundle reads the same keys back into this instance, so a
 * key renamed in one must be renamed in the other. fromJson never sets subscribeTag, selectedMedia
 * or isError; they keep their defaults until a screen or a bundle sets them.
 */
package com.elvaren.util;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A post as the server sends it. toBundle and withBundle carry every field, the media list
 * included, so a screen can be opened with a post as its arguments.
 */
public class Post {
    public String username;
    public String fullname;
    public String avatar;
    public String caption;
    public String url;
    public String code;
    /**
     * "<post id>_<owner id>".
     */
    public String mediaId;
    /**
     * The tag the post was loaded for, without "#"; null for posts not loaded by tag.
     */
    public String subscribeTag;
    /**
     * In seconds.
     */
    public Long date;
    public int selectedMedia;
    public boolean isError;
    public List<Media> media = new ArrayList<>();

    /**
     * Throws IndexOutOfBoundsException when the media list is empty, which fromJson gives for an
     * empty "media" array.
     */
    public Media first() {
        return media.get(0);
    }

    /**
     * False for an empty list as well as for several items.
     */
    public boolean isSingleMedia() {
        return media.size() == 1;
    }

    /**
     * Only username, date and media are required and throw JSONException when absent; the other
     * strings fall back to optString's default. The JSON key "fullName" fills fullname and "id"
     * fills mediaId.
     */
    public static Post fromJson(JSONObject json) throws JSONException {
        Post post = new Post();
        post.username = json.getString("username");
        post.fullname = json.optString("fullName");
        post.avatar = json.optString("avatar");
        post.caption = json.optString("caption");
        post.url = json.optString("url");
        post.code = json.optString("code");
        post.mediaId = json.optString("id");
        post.date = json.getLong("date");
        JSONArray media = json.getJSONArray("media");
        for (int i = 0; i < media.length(); i++) {
            JSONObject item = media.getJSONObject(i);
            Media m = new Media();
            m.imageUrl = item.getString("imageUrl");
            m.isVideo = item.optBoolean("isVideo");
            // videoUrl is required only when isVideo is true; for a picture it stays null even if
            // the JSON has one.
            m.videoUrl = m.isVideo ? item.getString("videoUrl") : null;
            // A missing width or height gives 0.
            m.width = item.optInt("width");
            m.height = item.optInt("height");
            post.media.add(m);
        }
        return post;
    }

    /**
     * The first malformed element throws, and the posts parsed so far are lost with it.
     */
    public static List<Post> fromJson(JSONArray array) throws JSONException {
        List<Post> posts = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            posts.add(fromJson(array.getJSONObject(i)));
        }
        return posts;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("username", username);
        bundle.putString("fullname", fullname);
        bundle.putString("avatar", avatar);
        bundle.putString("caption", caption);
        bundle.putString("url", url);
        bundle.putString("code", code);
        bundle.putString("mediaId", mediaId);
        // The tag is stored under "SUBSCRIBE_TAG", the same key withBundle reads.
        bundle.putString("SUBSCRIBE_TAG", subscribeTag);
        // date is written only when set, so withBundle can tell a missing date by containsKey and
        // restore null rather than 0.
        if (date != null) bundle.putLong("date", date);
        bundle.putInt("selectedMedia", selectedMedia);
        bundle.putBoolean("isError", isError);
        ArrayList<Bundle> mediaBundles = new ArrayList<>();
        for (Media m : media) {
            Bundle b = new Bundle();
            b.putString("imageUrl", m.imageUrl);
            b.putString("videoUrl", m.videoUrl);
            b.putBoolean("isVideo", m.isVideo);
            b.putInt("width", m.width);
            b.putInt("height", m.height);
            mediaBundles.add(b);
        }
        // Each Media goes in as its own Bundle, which is Parcelable, so Media itself needs no
        // Parcelable support.
        bundle.putParcelableArrayList("media", mediaBundles);
        return bundle;
    }

    /**
     * Overwrites each field of this instance and replaces the media list rather than appending to
     * it; returns this so it can follow new Post().
     */
    public Post withBundle(Bundle bundle) {
        username = bundle.getString("username");
        fullname = bundle.getString("fullname");
        avatar = bundle.getString("avatar");
        caption = bundle.getString("caption");
        url = bundle.getString("url");
        code = bundle.getString("code");
        mediaId = bundle.getString("mediaId");
        subscribeTag = bundle.getString("SUBSCRIBE_TAG");
        date = bundle.containsKey("date") ? bundle.getLong("date") : null;
        selectedMedia = bundle.getInt("selectedMedia");
        isError = bundle.getBoolean("isError");
        media = new ArrayList<>();
        // Expects the "media" list that toBundle always writes.
        for (Bundle b : bundle.<Bundle>getParcelableArrayList("media")) {
            Media m = new Media();
            m.imageUrl = b.getString("imageUrl");
            m.videoUrl = b.getString("videoUrl");
            m.isVideo = b.getBoolean("isVideo");
            m.width = b.getInt("width");
            m.height = b.getInt("height");
            media.add(m);
        }
        return this;
    }
}
