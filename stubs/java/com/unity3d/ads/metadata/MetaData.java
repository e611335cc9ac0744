// Stand-in for Unity Ads' MetaData (com.unity3d.ads.metadata), which is not served here; not the real library.
package com.unity3d.ads.metadata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Values set are kept until commit, which writes them to the "unity_metadata" shared preferences
 * (booleans as booleans, anything else as its string), where a test can read them.
 */
public class MetaData {
    public static final String PREF_NAME = "unity_metadata";

    private final Context context;
    private final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context) {
        this.context = context;
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public void commit() {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) entry.getValue());
            } else {
                editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        editor.apply();
    }
}
