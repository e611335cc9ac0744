package com.elvaren.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The tags that the user follows: a JSON array of tags, without "#", kept in "app_prefs" under
 * "subscribe_tags" beside UserSaver's user lists.
 */
public class TagSaver {

    private SharedPreferences sharedPreferences;

    public TagSaver(Context context) {
        sharedPreferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Empty when none are saved or the stored value cannot be read.
     */
    public List<String> getSavedTags() {
        List<String> tags = new ArrayList<>();
        String saved = sharedPreferences.getString("subscribe_tags", "");
        if (TextUtils.isEmpty(saved)) return tags;
        try {
            JSONArray array = new JSONArray(saved);
            for (int i = 0; i < array.length(); i++) {
                tags.add(array.getString(i));
            }
        } catch (JSONException e) {
            tags.clear();
        }
        return tags;
    }
}
