package com.elvaren.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Links saved to repost later: a JSON array of strings in the app_prefs preferences under
 * saved_to_repost, which SavedFragment and UserSaver read.
 */
public class RepostLaterUtils {
    private static final String KEY = "saved_to_repost";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    private static JSONArray read(Context context) throws JSONException {
        String saved = prefs(context).getString(KEY, "");
        return TextUtils.isEmpty(saved) ? new JSONArray() : new JSONArray(saved);
    }

    public static int getCount(Context context) throws JSONException {
        return read(context).length();
    }

    /**
     * Returns the count after saving; a link already saved is not added again.
     */
    public static int saveToRepostLater(Context context, String url) throws JSONException {
        JSONArray links = read(context);
        for (int i = 0; i < links.length(); i++) {
            if (links.getString(i).equals(url)) return links.length();
        }
        links.put(url);
        prefs(context).edit().putString(KEY, links.toString()).apply();
        return links.length();
    }

    public static void remove(Context context, String url) throws JSONException {
        JSONArray links = read(context);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < links.length(); i++) {
            if (!links.getString(i).equals(url)) kept.put(links.getString(i));
        }
        prefs(context).edit().putString(KEY, kept.toString()).apply();
    }
}
